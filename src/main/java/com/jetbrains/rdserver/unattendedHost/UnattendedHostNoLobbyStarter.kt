/*
 * Implements a command-line starter that opens one project on a headless host in direct mode and
 * prints the links a client needs to join it. `processExternalCommandLineAsync` parses the
 * arguments with commons-cli and refuses to start when a non-default project is already open. It
 * then opens the project, builds a join link plus SSH-based HTTP and gateway links, and writes
 * per-process status files. `getSshLinkHost` and `getSshLinkUser` supply the SSH values, falling
 * back to detected ones and reporting a warning when they do. Most text comes from the companion's
 * `decrypt`, which lazily decodes and caches entries of a table filled once by the companion's
 * init block, so that block must run before any other member.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.h.e
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.io.FileAlreadyExistsException
import java.nio.file.FileAlreadyExistsException as NioFileAlreadyExistsException

class UnattendedHostNoLobbyStarter : UnattendedHostStarterBase() {

  override fun getCommandName(): String {
    // Each argument is built by integer arithmetic: `toChar().code` keeps only the low 16 bits, so
    // (-6132).toChar().code is 59404, and `Long.toInt()` keeps the low 32 bits of the long.
    return decrypt(474997680 + (-6132).toChar().code, 474997680 + (-24273).toChar().code, 72581127381976L.toInt())
  }

  /**
   * Outside the help paths, the result is always an already completed future: code 2 when projects
   * are open, 1 when opening fails, and OK otherwise, even if writing the status files fails.
   * Exceptions from `error(...)` and `!!` are not caught here and propagate to the caller.
   */
  override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> {
    val key = 18285598362438L.toInt()
    val parser = DefaultParser()
    // A parse failure returns the help output instead of continuing with partial options.
    val command = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (ex: ParseException) {
      return printHelpAndExitWithError(decrypt(1922534760 + (-27207).toChar().code, -1922534760 + -(-8620).toChar().code, key), cliOptions)
    }

    // The presence of this option alone leads to the help output, even when everything else
    // parses.
    if (command.hasOption(decrypt(1922534760 + (-27202).toChar().code, 1922534760 + (-25703).toChar().code, key))) {
      return printHelpAndExitWithError(decrypt(1922534760 + (-27201).toChar().code, 1922534760 + (-27955).toChar().code, key), cliOptions)
    }

    logger.info(decrypt(1922534760 + (-27204).toChar().code, -1922534760 + -(-10675).toChar().code, key))

    // Default projects are filtered out, so only a real open project blocks the start; the reason
    // is both logged and returned with code 2.
    val projectsToOpen = ProjectManager.getInstance().openProjects.filter { !it.isDefault }
    if (projectsToOpen.isNotEmpty()) {
      val reason = decrypt(1922534760 + (-27200).toChar().code, -1922534760 + -(-16813).toChar().code, key)
      logger.warn(reason)
      return CompletableFuture.completedFuture(CliResult(2, reason))
    }

    val unattendedHost = UnattendedHostManager.getInstance()
    unattendedHost.setDirectMode()


    // For unattended direct mode, we need an address and port
    val port = command.getOptionValue('p')?.toInt()
    // `InetAddress.getByName` may resolve a host name here, and an unknown name throws before the
    // project is opened. Port and address both stay null when their options are absent.
    val hostAddress = command.getOptionValue('l')?.let { InetAddress.getByName(it) }

    val sshHostResult = getSshLinkHost(command)
    val sshUserResult = getSshLinkUser(command)
    val sshUserPortResult = command.getOptionValue(decrypt(1922534760 + (-27193).toChar().code, -1922534760 + -(-27096).toChar().code, key))?.toInt()
    // When the first port lookup finds nothing, port 22 is used and the warning text is kept for
    // the printed summary. Otherwise the value is read through the second option lookup, and `!!`
    // requires it to be present. A non-numeric value makes `toInt()` throw NumberFormatException.
    val (sshUserPort, sshUserPortError) = when (sshUserPortResult == null) {
      true -> {
        val portError = decrypt(1922534760 + (-27196).toChar().code, -1922534760 + -(-18423).toChar().code, key)
        logger.warn(portError)
        22 to portError
      }
      false -> {
        command.getOptionValue(decrypt(1922534760 + (-27195).toChar().code, -1922534760 + -(-6176).toChar().code, key))?.toInt()!! to null
      }
    }

    val extraData = command.args
    // Exactly two positional arguments are required, and `error` throws IllegalStateException,
    // which this method does not catch. The first positional argument is not read; the project
    // path is the second.
    when {
      extraData.size < 2 -> error(decrypt(1922534760 + (-27190).toChar().code, 1922534760 + 31654, key))
      extraData.size > 2 -> error(decrypt(1922534760 + (-27189).toChar().code, 1922534760 + (-27232).toChar().code, key))
    }

    val projectPath = command.args[1]

    // Any failure while opening the project becomes result code 1, carrying the exception message,
    // which may be null.
    val details = try {
      UnattendedHostManager.openProjectAndGetDirectAddress(projectPath, hostAddress, port)
    }
    catch (ex: Throwable) {
      logger.error(ex)
      return CompletableFuture.completedFuture(CliResult(1, ex.message))
    }

    val pid = ProcessHandle.current().pid()

    // The process id goes to standard output as well as to the log lines below.
    val moniker = decrypt(1922534760 + (-27186).toChar().code, -1922534760 + -(-26232).toChar().code, key) + pid
    println(moniker)

    logger.info(decrypt(1922534760 + (-27185).toChar().code, -1922534760 + -(-8500).toChar().code, key) + pid)
    logger.info(decrypt(1922534760 + (-27188).toChar().code, 1922534760 + (-3462).toChar().code, key) + details.address.second)
    // The join token grants access to the host, so only its presence is logged
    logger.info(decrypt(1922534760 + (-27187).toChar().code, -1922534760 + -(-17750).toChar().code, key) + "<hidden>")

    // `!!` turns a missing direct link into a NullPointerException, raised after the project is
    // already open.
    val joinLink = remoteDevDirectLink(details.project)!!
    logger.info(decrypt(1922534760 + (-27182).toChar().code, -1922534760 + -(-30200).toChar().code, key) + joinLink)

    // The IDE home path becomes the first field of the SSH connection details.
    val consentPath = PathManager.getHomePath()
    logger.info(decrypt(1922534760 + (-27184).toChar().code, -1922534760 + -(-20177).toChar().code, key) + consentPath + "")
    logger.info(decrypt(1922534760 + (-27183).toChar().code, -1922534760 + -(-24428).toChar().code, key) + projectPath + "")

    val sshHost = sshHostResult.value
    val sshUser = sshUserResult.value

    val sshConnectionDetails = SshLinkConnectionDetails(
      consentPath,
      projectPath,
      sshHost,
      sshUserPort,
      sshUser
    )

    // Both URLs are built from the same `toParams()` result, so they carry the same host, user,
    // port and paths.
    val sshHttpLink = RemoteDevProtocolUtil.createHttpUrl(sshConnectionDetails.toParams())
    logger.info(decrypt(1922534760 + (-27178).toChar().code, 1922534760 + (-14932).toChar().code, key) + sshHttpLink)

    val sshGatewayLink = RemoteDevProtocolUtil.createGatewayUrl(sshConnectionDetails.toParams())
    logger.info(decrypt(1922534760 + (-27177).toChar().code, -1922534760 + -(-11070).toChar().code, key) + sshGatewayLink)

    e.h.j(details.project).j(sshHttpLink, sshGatewayLink)

    // A null error adds nothing, so the list is empty when host, user and port all came from
    // options.
    prettyPrintLinks(
      joinLink,
      sshHttpLink,
      sshGatewayLink,
      buildList {
        sshHostResult.error?.let(::add)
        sshUserResult.error?.let(::add)
        sshUserPortError?.let(::add)
      }
    )

    // Status-file writing is best effort. Any failure, including the `require` below, is logged as
    // a warning and the command still returns OK.
    try {

      val unattendedStatus = UnattendedStatusUtil.getStatus(arrayOf(details.project))
      // Only the first project's last-opened time is stamped, in milliseconds.
      unattendedStatus.projects?.firstOrNull()?.let {
        it.dateLastOpened = System.currentTimeMillis()
      }
      require(unattendedStatus.projects!!.isNotEmpty()) {
        decrypt(1922534760 + (-27180).toChar().code, -1922534760 + -(-15646).toChar().code, key)
      }
      // The status directory comes from a system property. If the property is unset, the lookup
      // yields null and the call fails into the catch below.
      val statusDirectory = Paths.get(System.getProperty(decrypt(1922534760 + (-27179).toChar().code, -1922534760 - 32628, key)))
      // Two files named by the process id are written, one under each of two subdirectories, with
      // the same JSON content.
      val filePath = statusDirectory.resolve(decrypt(1922534760 + (-27238).toChar().code, -1922534760 - 29613, key)).resolve(pid.toString())
      val filePathDirect = statusDirectory.resolve(decrypt(1922534760 + (-27237).toChar().code, -1922534760 + -(-7061).toChar().code, key)).resolve(pid.toString())
      // `createFile` may throw either the Kotlin or the NIO already-exists exception. Both are
      // ignored, so a leftover file with the same pid is overwritten by `write`.
      for (p in listOf(filePath, filePathDirect)) {
        try {
          p.createFile()
        }
        catch (ignored: FileAlreadyExistsException) {
          // That's okay
        }
        catch (ignored: NioFileAlreadyExistsException) {
          // That's okay
        }
        p.write(unattendedStatus.toJson())
      }
      // Deletion on termination of the project's lifetime is registered for `filePath` only.
      details.project.lifetime.onTerminationIfAlive(DeleteStatusFile(filePath))
    }
    catch (ex: Throwable) {
      logger.warn(decrypt(1922534760 + (-27234).toChar().code, -1922534760 + -(-23618).toChar().code, key), ex)
    }
    return CompletableFuture.completedFuture(CliResult.OK)
  }

  /**
   * An explicit option value wins and carries no error. Otherwise the detected host is used, with
   * a warning as its error. If detection throws, the fallback string is used and the error stays
   * null, because `error` is only assigned after detection succeeds.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val key = 23154454004607L.toInt()
    val option = cliResult.getOptionValue(decrypt(285339390 - 961, 285339390 - 15519, key))
    if (option != null) {
      return OptionWithError(option)
    }
    var error: String? = null
    return try {
      val host = getSshHostAddress()
      error = decrypt(285339390 - 962, -285339390 - -18996, key) + host + decrypt(285339390 - 971, -285339390 - -11056, key)
      logger.warn(error)
      host
    }
    catch (ise: IllegalStateException) {
      logger.warn(decrypt(285339390 - 972, 285339390 - 21414, key) + ise.message)
      null
    }
    catch (t: Throwable) {
      logger.error(decrypt(285339390 - 973, -285339390 - -28080, key), t)
      null
    }.let {
      OptionWithError(it ?: decrypt(285339390 - 974, 285339390 - 27133, key), error)
    }
  }

  /**
   * Follows the same pattern as getSshLinkHost, but for the user name. The option wins, a detected
   * user comes with a warning, and a failed detection yields the fallback string with a null
   * error.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val key = 131045669278043L.toInt()
    val option = cliResult.getOptionValue(decrypt(1922141550 - 5211, 1922141550 - 3916, key))
    if (option != null) {
      return OptionWithError(option)
    }
    var error: String? = null
    return try {
      val user = getUserName()
      error = decrypt(1922141550 - 5212, -1922141550 - -13444, key) + user + decrypt(1922141550 - 5213, -1922141550 - -15711, key)
      logger.warn(error)
      user
    }
    catch (ise: IllegalStateException) {
      logger.warn(decrypt(1922141550 - 5214, -1922141550 - -31843, key) + ise.message)
      null
    }
    catch (t: Throwable) {
      logger.error(decrypt(1922141550 - 5215, -1922141550 - -32765, key), t)
      null
    }.let {
      OptionWithError(it ?: decrypt(1922141550 - 5216, -1922141550 - -23270, key), error)
    }
  }


  companion object {
    /**
     * Holds the encoded strings, one per slot, filled by the init block below.
     */
    private val encrypted: Array<String?>

    /**
     * Lazy cache of decoded strings, indexed by the same slot as `encrypted`; null means the entry
     * is not yet decoded.
     */
    private val decrypted: Array<String?>

    /**
     * Walks each blob as length-prefixed segments: the character at `offset` gives the next
     * segment length, and `offset++` skips that prefix before the substring is taken. The first
     * length is preset in `chunk`, and `offset` starts at -1 so the first increment lands on 0.
     */
    init {
      // String table: length-prefixed segments, each masked with a per-segment XOR key
      val table = arrayOfNulls<String>(52)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunk = '\u000e'.code
      var offset = -1
      var segmentKey = 107
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunk).toCharArray()
        var index = 0
        do {
          // The mask cycles with period 7 and is combined with the per-blob key, so the same
          // character decodes differently at different positions.
          val mask = when (index % 7) {
            0 -> 26
            1 -> 60
            2 -> 26
            3 -> 58
            4 -> 66
            5 -> 101
            else -> 110
          }
          chars[index] = (chars[index].code xor (segmentKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Segments are stored in order across both blobs, so `count` is the slot number that a
        // later `decrypt` call resolves to.
        table[count++] = String(chars).intern()
        offset += chunk
        if (offset < length) {
          chunk = blob[offset].code
          continue
        }
        // After the first blob is used up, the loop switches once to the second blob, with its own
        // first length and key. `lastBlob` ends the loop when that blob is used up too.
        if (lastBlob) {
          break
        }
        blob = ""
        length = blob.length
        chunk = '+'.code
        offset = -1
        segmentKey = 71
        lastBlob = true
      }
      encrypted = table
      decrypted = arrayOfNulls(52)
    }

    /**
     * These initializers run after the init block because companion properties and init blocks
     * execute in source order. Moving them above it would call `decrypt` before the arrays are
     * set.
     */
    @JvmField
    val cliPrefix: String = decrypt(1804935736, 1804957648, 121493544847982L.toInt())

    @JvmField
    val commandName: String = decrypt(1804935737, -1804945301, 121493544847982L.toInt())

    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Decodes one table entry on first use and returns the cached, interned string afterwards. `id
     * xor key xor 0x6864`, masked to 16 bits, picks the slot. The first encoded character selects
     * a shift from the table, and `seed xor key` supplies two bytes: the low one for even
     * positions and the next one for odd positions.
     */
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0x6864) and 0xffff
      if (decrypted[slot] == null) {
        val chars = encrypted[slot]!!.toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 99; 1 -> 215; 2 -> 123; 3 -> 253; 4 -> 26; 5 -> 152; 6 -> 79; 7 -> 232
          8 -> 50; 9 -> 68; 10 -> 36; 11 -> 180; 12 -> 131; 13 -> 226; 14 -> 64; 15 -> 103
          16 -> 69; 17 -> 142; 18 -> 139; 19 -> 23; 20 -> 166; 21 -> 3; 22 -> 134; 23 -> 63
          24 -> 74; 25 -> 46; 26 -> 159; 27 -> 149; 28 -> 250; 29 -> 222; 30 -> 137; 31 -> 62
          32 -> 106; 33 -> 31; 34 -> 240; 35 -> 197; 36 -> 78; 37 -> 129; 38 -> 136; 39 -> 173
          40 -> 102; 41 -> 37; 42 -> 244; 43 -> 72; 44 -> 212; 45 -> 237; 46 -> 175; 47 -> 77
          48 -> 126; 49 -> 229; 50 -> 38; 51 -> 28; 52 -> 59; 53 -> 209; 54 -> 53; 55 -> 6
          56 -> 15; 57 -> 60; 58 -> 42; 59 -> 201; 60 -> 195; 61 -> 216; 62 -> 204; 63 -> 227
          64 -> 245; 65 -> 120; 66 -> 188; 67 -> 39; 68 -> 49; 69 -> 81; 70 -> 170; 71 -> 236
          72 -> 109; 73 -> 119; 74 -> 189; 75 -> 56; 76 -> 14; 77 -> 71; 78 -> 65; 79 -> 186
          80 -> 51; 81 -> 20; 82 -> 196; 83 -> 11; 84 -> 135; 85 -> 185; 86 -> 218; 87 -> 203
          88 -> 246; 89 -> 92; 90 -> 66; 91 -> 100; 92 -> 200; 93 -> 0; 94 -> 67; 95 -> 113
          96 -> 155; 97 -> 47; 98 -> 231; 99 -> 95; 100 -> 86; 101 -> 219; 102 -> 4; 103 -> 169
          104 -> 127; 105 -> 43; 106 -> 156; 107 -> 112; 108 -> 161; 109 -> 75; 110 -> 143; 111 -> 125
          112 -> 221; 113 -> 157; 114 -> 255; 115 -> 176; 116 -> 220; 117 -> 84; 118 -> 32; 119 -> 248
          120 -> 177; 121 -> 164; 122 -> 239; 123 -> 233; 124 -> 110; 125 -> 94; 126 -> 249; 127 -> 171
          128 -> 29; 129 -> 80; 130 -> 70; 131 -> 83; 132 -> 243; 133 -> 57; 134 -> 206; 135 -> 147
          136 -> 117; 137 -> 199; 138 -> 101; 139 -> 194; 140 -> 10; 141 -> 168; 142 -> 172; 143 -> 76
          144 -> 211; 145 -> 111; 146 -> 151; 147 -> 33; 148 -> 128; 149 -> 132; 150 -> 2; 151 -> 55
          152 -> 41; 153 -> 158; 154 -> 85; 155 -> 165; 156 -> 52; 157 -> 122; 158 -> 124; 159 -> 192
          160 -> 182; 161 -> 184; 162 -> 34; 163 -> 87; 164 -> 114; 165 -> 116; 166 -> 105; 167 -> 202
          168 -> 30; 169 -> 88; 170 -> 207; 171 -> 224; 172 -> 230; 173 -> 141; 174 -> 24; 175 -> 73
          176 -> 115; 177 -> 251; 178 -> 133; 179 -> 18; 180 -> 208; 181 -> 12; 182 -> 225; 183 -> 148
          184 -> 174; 185 -> 217; 186 -> 90; 187 -> 210; 188 -> 104; 189 -> 5; 190 -> 17; 191 -> 179
          192 -> 228; 193 -> 21; 194 -> 198; 195 -> 242; 196 -> 138; 197 -> 44; 198 -> 108; 199 -> 35
          200 -> 183; 201 -> 130; 202 -> 241; 203 -> 7; 204 -> 16; 205 -> 162; 206 -> 121; 207 -> 96
          208 -> 91; 209 -> 19; 210 -> 22; 211 -> 107; 212 -> 61; 213 -> 254; 214 -> 82; 215 -> 187
          216 -> 145; 217 -> 160; 218 -> 252; 219 -> 181; 220 -> 27; 221 -> 9; 222 -> 234; 223 -> 150
          224 -> 205; 225 -> 25; 226 -> 45; 227 -> 193; 228 -> 153; 229 -> 190; 230 -> 247; 231 -> 238
          232 -> 118; 233 -> 163; 234 -> 140; 235 -> 214; 236 -> 235; 237 -> 89; 238 -> 93; 239 -> 13
          240 -> 97; 241 -> 8; 242 -> 154; 243 -> 167; 244 -> 58; 245 -> 178; 246 -> 1; 247 -> 223
          248 -> 54; 249 -> 40; 250 -> 191; 251 -> 48; 252 -> 98; 253 -> 144; 254 -> 213
          else -> 146
        }
        val mixed = seed xor key
        // Subtracting the shift can go negative, so 256 is added to stay in 0..255; a low byte of
        // 10 with shift 50 gives -40, then 216.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each key is rotated right by 3 within a byte and mixed with the just-decoded character,
        // so every character depends on all earlier ones of the same parity. For example, key 0x01
        // rotates to 0x20 before the XOR.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        decrypted[slot] = String(chars).intern()
      }
      return decrypted[slot]!!
    }
  }
}
