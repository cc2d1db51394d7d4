// Stand-in for the host IDE's Node.js target run: builds a command line for the interpreter and starts it on this machine.
package com.intellij.javascript.nodejs.execution;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.target.HostPort;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.util.ThreeState;
import java.util.List;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class NodeTargetRun {
  private final NodeJsInterpreter interpreter;
  private final CommandLineDebugConfigurator debugConfigurator;
  private final TargetedCommandLineBuilder commandLineBuilder;

  public NodeTargetRun(NodeJsInterpreter interpreter, Project project, CommandLineDebugConfigurator debugConfigurator, Options options) {
    this.interpreter = interpreter;
    this.debugConfigurator = debugConfigurator;
    commandLineBuilder = new TargetedCommandLineBuilder(new GeneralCommandLine(interpreter.getInterpreterSystemDependentPath()));
  }

  public static Options createOptions(ThreeState usePty, List<Object> listeners) { return new Options(); }

  public NodeJsInterpreter getInterpreter() { return interpreter; }

  public TargetedCommandLineBuilder getCommandLineBuilder() { return commandLineBuilder; }

  public TargetEnvironmentRequest getRequest() {
    // Only a plain NodeJsInterpreter gets a local request; a subclass such as a remote or WSL
    // interpreter gets an empty anonymous request, while the IDE builds a request for that
    // interpreter's own target.
    return interpreter.getClass() == NodeJsInterpreter.class ? new LocalTargetEnvironmentRequest() : new TargetEnvironmentRequest() {};
  }

  public TargetValue<String> path(String localPath) { return TargetValue.fixed(localPath); }

  public Promise<HostPort> localPortBinding(int localPort) { return Promises.resolvedPromise(new HostPort("127.0.0.1", localPort)); }

  public void configureEnvironment(EnvironmentVariablesData envData) {
    commandLineBuilder.getCommandLine().getEnvironment().putAll(envData.getEnvs());
    commandLineBuilder.getCommandLine().setPassParentEnvironment(envData.isPassParentEnvs());
  }

  public ProcessHandler startProcess() {
    if (debugConfigurator != null) debugConfigurator.afterBaseConfiguring(this);
    return new OSProcessHandler(commandLineBuilder.getCommandLine());
  }

  public static final class Options {}
}
