/*
 * Collects code-signing and Gatekeeper diagnostics for the macOS .app bundle the current process
 * runs from, and returns them as one flat string map. inspectBundle finds the bundle by walking up
 * from the running executable. It then runs codesign and spctl through runProcess, which enforces
 * a ten-second limit and merges stderr into stdout. Entries for the main bundle and for each
 * .dylib directly inside Contents/Frameworks go into the same map, with per-dylib keys prefixed by
 * the dylib's position in name order. Tool timeouts and launch failures are reported as map values
 * rather than thrown.
 */
package app.diagnostics

import java.io.File
import java.io.FileFilter
import java.util.concurrent.TimeUnit

object AppBundleDiagnostics {
    fun inspectBundle(): Map<String, String> {
        // Without a resolved bundle, only these two entries are returned and no external process
        // is started.
        val bundle = findAppBundlePath() ?: return mapOf(
            "error" to "bundle_path_not_resolved",
            "note" to "Not running from a packaged .app (e.g. local dev run) — expected outside production.",
        )

        val result = mutableMapOf<String, String>()

        // Main binary codesign info
        result += parseCodesignInfo(bundle)

        // Deep verification
        val deepResult = runDeepVerify(bundle)
        // Only exit code 0 counts as passed; a timeout or a launch exception yields -1 and
        // therefore "false".
        result["deepVerifyPassed"] = deepResult.exitCode.let { it == 0 }.toString()
        result["deepVerifyTimedOut"] = deepResult.timedOut.toString()

        // Gatekeeper assessment
        val gkResult = runGatekeeperCheck(bundle)
        // Acceptance is judged from the combined text output, not the exit code; e.g. a line
        // "/Applications/X.app: accepted" gives "true".
        result["spctlAccepted"] = gkResult.output.contains(": accepted").toString()
        // Captures the rest of the first line containing "source=", because '.' does not match a
        // newline; with no match the value is "unknown".
        result["spctlSource"] = Regex("source=(.+)")
            .find(gkResult.output)?.groupValues?.get(1)?.trim() ?: "unknown"
        result["spctlTimedOut"] = gkResult.timedOut.toString()

        val frameworksDir = File(bundle, "Contents/Frameworks")
        // listFiles returns null on an I/O error, which becomes an empty list; sorting by name
        // keeps the dylib_N_ indices stable between runs.
        val dylibs = if (frameworksDir.exists() && frameworksDir.isDirectory) {
            frameworksDir.listFiles(FileFilter(::isDylib))
                ?.sortedWith(compareBy { it.name }) ?: emptyList()
        } else {
            emptyList()
        }
        result["dylibCount"] = dylibs.size.toString()
        // Reported separately from dylibCount so that a zero count can be told apart from a
        // missing directory.
        result["frameworksDirExists"] = frameworksDir.exists().toString()

        dylibs.forEachIndexed { index, dylib ->
            val prefix = "dylib_${index}_"
            result["${prefix}name"] = dylib.name
            // Each codesign key is prefixed, e.g. Identifier becomes dylib_0_Identifier; a
            // timed-out call yields dylib_0_codesignError.
            parseCodesignInfo(dylib.absolutePath).forEach { (k, v) -> result["$prefix$k"] = v }
            val verifyResult = runStrictVerify(dylib.absolutePath)
            result["${prefix}verifyPassed"] = verifyResult.exitCode.let { it == 0 }.toString()
            result["${prefix}verifyTimedOut"] = verifyResult.timedOut.toString()
        }

        return result
    }

    private fun parseCodesignInfo(path: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // runProcess merges stderr into the output, so the detail lines are parsed regardless of
        // which stream carries them.
        val processResult = runProcess("/usr/bin/codesign", "-dvvv", path)
        if (processResult.timedOut) return mapOf("codesignError" to "timed_out")
        processResult.output.lines().forEach { line ->
            val eq = line.indexOf('=')
            // eq > 0 skips lines without '=' and lines starting with '='; only the first '='
            // splits, so values may contain further '='. For non-Authority keys, a later duplicate
            // overwrites an earlier one.
            if (eq > 0) {
                val key = line.substring(0, eq).trim()
                val value = line.substring(eq + 1).trim()
                // Each "Authority" line gets its own numbered key (Authority0, Authority1, ...)
                when (key) {
                    "Authority" -> {
                        // Finds the first unused slot: with Authority0 and Authority1 already
                        // stored, a third Authority line becomes Authority2.
                        var index = 0
                        var authorityKey = "Authority0"
                        while (result.containsKey(authorityKey)) {
                            index++
                            authorityKey = "Authority$index"
                        }
                        result[authorityKey] = value
                    }
                    else -> result[key] = value
                }
            }
        }
        return result
    }

    private fun runDeepVerify(path: String): ProcessResult {
        return runProcess("/usr/bin/codesign", "--verify", "--deep", "--strict", path)
    }

    private fun runStrictVerify(path: String): ProcessResult {
        return runProcess("/usr/bin/codesign", "--verify", "--strict", path)
    }

    private fun runGatekeeperCheck(path: String): ProcessResult {
        return runProcess("/usr/sbin/spctl", "-a", "-vvv", "--type", "execute", path)
    }

    private fun runProcess(vararg command: String): ProcessResult {
        return try {
            val process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
            val output = StringBuilder()
            // Output is drained on a separate thread so a process that fills its pipe cannot block
            // before waitFor returns; as a daemon, a stuck reader cannot keep the JVM alive.
            val outputReader = Thread { process.readProcessOutput(output) }
            outputReader.isDaemon = true
            outputReader.start()
            // On timeout the process is killed, and whatever output was read so far is kept with
            // exit code -1.
            val finished = process.waitFor(10, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                // The reader gets one second to finish after a kill, and two seconds after a
                // normal exit; output not drained by then is cut short.
                outputReader.join(1_000)
                ProcessResult(exitCode = -1, output = output.toString(), timedOut = true)
            } else {
                outputReader.join(2_000)
                ProcessResult(exitCode = process.exitValue(), output = output.toString(), timedOut = false)
            }
        } catch (e: Exception) {
            // Covers start failures such as a missing binary; timedOut stays false, so callers see
            // exitCode -1 without a timeout flag.
            ProcessResult(exitCode = -1, output = "process_exception: ${e.message}", timedOut = false)
        }
    }

    private fun findAppBundlePath(): String? {
        // ProcessHandle gives the path of the running executable; the enclosing
        // .app bundle is searched for among at most five parent directories.
        val javaPath = try {
            ProcessHandle.current().info().command().orElse(null)
        } catch (_: Throwable) {
            null
        } ?: return null

        // Checks the executable's directory and up to four ancestors; e.g. for
        // /A.app/Contents/MacOS/app, the checks go MacOS, Contents, then A.app, which matches.
        var dir = File(javaPath).parentFile
        repeat(5) {
            // Once dir becomes null above the filesystem root, the check is false and the loop
            // runs out harmlessly.
            if (dir?.name?.endsWith(".app") == true) return dir!!.absolutePath
            dir = dir?.parentFile
        }
        return null
    }

    private data class ProcessResult(
        val exitCode: Int,
        val output: String,
        val timedOut: Boolean,
    )

    private fun isDylib(file: File): Boolean = file.isFile && file.name.endsWith(".dylib")

    /**
     * Ends each line with '\n', so output.lines() in parseCodesignInfo sees the lines as the tool
     * printed them.
     */
    private fun StringBuilder.appendLine(text: String) {
        append(text)
        append('\n')
    }

    /**
     * Reads until end of stream, which comes when the process exits or is destroyed.
     */
    private fun Process.readProcessOutput(output: StringBuilder) {
        try {
            inputStream.bufferedReader()
                .forEachLine { line ->
                    output.appendLine(line)
                }
        } catch (_: Exception) {
            // Reading stops silently on stream errors.
        }
    }
}
