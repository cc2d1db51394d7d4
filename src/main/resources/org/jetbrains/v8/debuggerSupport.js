// Our debugger support for the V8 debug protocol (Node.js up to 7), evaluated once in the VM. It reaches the debug
// context and adds the commands jbGetScripts, jbGetObjects, jbGetProperties and jbGetIndexedProperties (V8 takes them
// lower-cased) and the events jbScriptParsed and jbPaused. An object is known by its mirror handle, as in the standard
// protocol, until the VM resumes. The answer is "<reports source map URLs>|<pid>|{"file": <main script>}".
(function () {
  // evaluated at the first break or before, when no module may be loaded yet
  var debugContext = process.binding('contextify').runInDebugContext;
  var MakeMirror = debugContext('MakeMirror'), LookupMirror = debugContext('LookupMirror'), FrameMirror = debugContext('FrameMirror');
  var Debug = debugContext('Debug');
  var dispatch = debugContext('DebugCommandProcessor').prototype.dispatch_;

  function event(name, body) {
    return JSON.stringify({seq: 0, type: 'event', event: name, body: body});
  }

  // an eval'd script without a name takes the place of its eval in the script it was evaluated from
  function describeScript(script) {
    var name = script.name(), from = script.evalFromScript(), startLine = script.lineOffset(), startColumn = script.columnOffset();
    if (!name && from) {
      name = describeScript(from).path;
      startLine = script.evalFromLocation().line;
      startColumn = script.evalFromLocation().column;
    }
    var descriptor = {id: script.id(), type: script.scriptType(), startLine: startLine, startColumn: startColumn, endLine: startLine + script.lineCount()};
    if (name) descriptor.path = name;
    if (script.value().source_mapping_url) descriptor.sourceMapUrl = script.value().source_mapping_url;
    return descriptor;
  }

  function describeObject(mirror, objects) {
    var descriptor = {id: mirror.handle(), type: mirror.type(), className: mirror.className(), description: mirror.toText()};
    if (mirror.isFunction() && mirror.script()) {
      var location = mirror.sourceLocation();
      descriptor.scriptId = mirror.script().id();
      descriptor.line = location.line;
      descriptor.column = location.column;
    }
    if (objects) objects.push(descriptor);
    return descriptor;
  }

  // a primitive value is given in place, an object or accessor by its id, and each object is described in objects
  function describeProperty(name, value, objects, property) {
    var descriptor = {name: String(name)};
    if (property && (property.hasGetter() || property.hasSetter())) {
      if (property.hasGetter()) descriptor.getter = describeObject(property.getter(), objects).id;
      if (property.hasSetter()) descriptor.setter = describeObject(property.setter(), objects).id;
    }
    else if (value.isPrimitive()) {
      descriptor.type = value.type();
      descriptor.value = String(value.value());
    }
    else {
      descriptor.objectId = describeObject(value, objects).id;
    }
    return descriptor;
  }

  // a frame mirror past the last frame throws
  function frameCount(breakId) {
    var count = 1;
    try {
      while (new FrameMirror(breakId, count).func()) count++;
    }
    catch (e) {
    }
    return count;
  }

  var BreakEvent = debugContext('BreakEvent');
  BreakEvent.prototype.toJSONProtocol = function () {
    var frame = this.frame_, func = frame.func(), receiver = frame.receiver(), hits = this.breakPointsHit();
    var body = {
      frame: {
        functionName: func.name() || func.inferredName(),
        index: 0,
        scriptId: func.script() ? func.script().id() : -1,
        line: frame.sourceLine(),
        column: frame.sourceColumn(),
        hasReceiver: !receiver.isUndefined(),
        scopes: frame.allScopes().map(function (scope) { return {type: scope.scopeType(), index: scope.scopeIndex()}; })
      },
      frameCount: frameCount(frame.break_id_),
      objects: receiver.isPrimitive() ? [] : [describeObject(receiver)]
    };
    if (hits) {
      body.breakpoints = hits.map(function (breakpoint) { return (breakpoint.script_break_point() || breakpoint).number(); });
    }
    return event('jbPaused', body);
  };

  var CompileEvent = debugContext('CompileEvent'), compileEventToJson = CompileEvent.prototype.toJSONProtocol;
  CompileEvent.prototype.toJSONProtocol = function () {
    return this.eventType() == Debug.DebugEvent.AfterCompile ? event('jbScriptParsed', {script: describeScript(this.script())}) : compileEventToJson.call(this);
  };

  dispatch.jbgetscripts = function (request, response) {
    var ids = request.arguments.ids;
    response.body = {
      scripts: Debug.scripts().filter(function (script) { return ids.indexOf(script.id) != -1; })
        .map(function (script) { return describeScript(MakeMirror(script)); })
    };
  };

  dispatch.jbgetobjects = function (request, response) {
    response.body = request.arguments.ids.map(function (id) { return describeObject(LookupMirror(id)); });
  };

  // own properties; the elements of an array are left to jbGetIndexedProperties
  dispatch.jbgetproperties = function (request, response) {
    var mirror = LookupMirror(request.arguments.id), objects = [];
    var properties = mirror.properties().filter(function (property) { return !mirror.isArray() || !/^\d+$/.test(property.name()); })
      .map(function (property) { return describeProperty(property.name(), property.value(), objects, property); });
    response.body = {properties: properties, objects: objects};
  };

  // the elements from..to (-1: to the end), or, more than bucketThreshold of them, ranges (start, end pairs) of groupSize
  dispatch.jbgetindexedproperties = function (request, response) {
    var args = request.arguments, array = LookupMirror(args.id).value(), threshold = args.bucketThreshold;
    var from = args.from, to = args.to < 0 || args.to > array.length ? array.length : args.to;
    if (threshold > 1 && to - from > threshold) {
      var groupSize = threshold, ranges = [];
      while ((to - from) / groupSize > threshold) groupSize *= threshold;
      for (var start = from; start < to; start += groupSize) ranges.push(start, Math.min(start + groupSize, to));
      response.body = {ranges: ranges, groupSize: groupSize, properties: []};
      return;
    }
    var objects = [], properties = [];
    for (var i = from; i < to; i++) properties.push(describeProperty(i, MakeMirror(array[i]), objects));
    response.body = {properties: properties, objects: objects};
  };

  return 'true|' + process.pid + '|' + JSON.stringify({file: process.argv[1]});
})()
