typeof __filename === 'string' && (/\/\/[#@] sourceMappingURL=\S/.test(require('fs').readFileSync(__filename, 'utf8')) || require('fs').existsSync(__filename + '.map'))
