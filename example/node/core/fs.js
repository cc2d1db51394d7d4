// The core module fs, as the IDE keeps the Node.js core modules library.
