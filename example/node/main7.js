// Node.js 7: forks child.js with the legacy debugger waiting on the port given as the first argument.
require('child_process').fork(require('path').join(__dirname, 'child.js'), [], { execArgv: ['--debug-brk=' + process.argv[2]] });
