// Forks child.js; when debugged, both stop at their breakpoint line.
const child = require('child_process').fork(require('path').join(__dirname, 'child.js'));
const message = 'main forked child ' + child.pid; // breakpoint
console.log(message);
