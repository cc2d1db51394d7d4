const mapped = require('./mapped'); // breakpoint
console.log(mapped.greet('first line'));
