function greet(person) {
  var text = 'Hello, ' + person.name;
  return text;
}

function run(people) {
  people.forEach(function (person) {
    var line = greet(person);
    console.log(line);
  }, people);
  try { JSON.parse('{'); } catch (e) {}
}

setTimeout(run, 10, [{name: 'Ann', age: 3}, {name: 'Bob'}]);
