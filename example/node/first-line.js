const mapped = require('./mapped'); // breakpoint
function show(buffer, list) {
  console.log(mapped.greet(`${buffer}`), list); // breakpoint
}
show(Buffer.from('first line'), ['a', 1]);
