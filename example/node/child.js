// Forked by main.js (Node.js 20) or main7.js (Node.js 7).
const message = 'child ' + process.pid + ' runs'; // breakpoint
console.log(message);
