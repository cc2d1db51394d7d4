"use strict";
exports.greet = function (name) {
    return 'hello, ' + name; // breakpoint
};
//# sourceMappingURL=mapped.js.map
