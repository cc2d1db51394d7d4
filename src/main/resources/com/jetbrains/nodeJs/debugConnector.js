// Debug connector: NODE_OPTIONS `--require`s it into every Node.js process that the IDE debugs.
// It opens the inspector on a free port and reports the port to the IDE at JB_IDE_HOST:JB_IDE_PORT,
// holding the process until the IDE answers (its VM is ready). With both
// JB_NODE_DEBUG_CONNECTION_GATEWAY_* variables set it connects the inspector to the IDE's gateway
// instead and holds the process until the debugger lets it run.
'use strict';
const { isMainThread, Worker } = require('worker_threads');

if (isMainThread) {
  const inspector = require('inspector');
  const env = process.env;
  inspector.open(0, '127.0.0.1');
  const gateway = !!(env.JB_NODE_DEBUG_CONNECTION_GATEWAY_HOST && env.JB_NODE_DEBUG_CONNECTION_GATEWAY_PORT);
  const state = new Int32Array(new SharedArrayBuffer(4));
  // The sockets live in a worker while the main thread waits: Atomics.wait still lets the inspector
  // serve the IDE.
  new Worker(`(${connect})()`, { eval: true, workerData: { state, gateway, inspectorPort: +new URL(inspector.url()).port } }).unref();
  Atomics.wait(state, 0, 0, 30000);
  if (gateway && Atomics.load(state, 0) === 1) {
    inspector.waitForDebugger();
  }
  // Node.js waits at exit until the debugger disconnects; closing the inspector asks it to.
  process.on('exit', () => inspector.close());
}

function connect() {
  const net = require('net');
  const { state, gateway, inspectorPort } = require('worker_threads').workerData;
  const env = process.env;
  const release = value => {
    Atomics.store(state, 0, value);
    Atomics.notify(state, 0);
  };
  // 1: connected, 2: no connection.
  const onError = () => {
    if (env.JB_WSL_MSG) {
      console.error(env.JB_WSL_MSG);
    }
    release(2);
  };
  if (gateway) {
    const remote = net.connect(+env.JB_NODE_DEBUG_CONNECTION_GATEWAY_PORT, env.JB_NODE_DEBUG_CONNECTION_GATEWAY_HOST, () => {
      const inspectorSocket = net.connect(inspectorPort, '127.0.0.1', () => release(1));
      remote.pipe(inspectorSocket).pipe(remote);
    });
    remote.on('error', onError);
  }
  else {
    const ide = net.connect(+env.JB_IDE_PORT, env.JB_IDE_HOST || '127.0.0.1', () => ide.write(String(inspectorPort)));
    ide.on('data', () => {
      ide.end();
      release(1);
    });
    ide.on('error', onError);
    ide.on('close', () => release(2));
  }
}
