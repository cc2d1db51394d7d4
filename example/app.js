function add(total, item) {
  const sum = total + item.price // breakpoint
  return sum
}

const items = [{name: 'tea', price: 3}, {name: 'cake', price: 4}]
let total = 0
for (const item of items) {
  total = add(total, item)
}
console.log('total', total)
