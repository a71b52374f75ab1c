package bravalor

/**
 * Walks the directory tree below the given start path and adds every entry found to [result].
 * An empty start path means the root "/".
 */
suspend fun BravaLor.listDir(startPath: String, result: MutableSet<UsbFile>) {
    val startRoot = startPath.ifEmpty { "/" }
    val stack = ArrayDeque<String>()
    val visited = HashSet<String>()

    stack.add(startRoot)
    visited.add(startRoot)

    // Depth-first traversal; each directory is listed only once
    while (stack.isNotEmpty()) {
        val dir = stack.removeLast()
        val res = listPage(dir)
        val list = res.data
        // A failed listing is skipped without error, and the walk goes on.
        if (res.status == BravaLor.BravaLorStatus.SUCCESS && list != null) {
            for (child in list) {
                result.add(child)
                if (child.isDir) {
                    // A directory whose path throws stays in result but is not descended into.
                    val childPath = try {
                        child.path
                    } catch (e: Exception) {
                        continue
                    }
                    // Because add returns false for a seen path, no directory is listed twice.
                    if (visited.add(childPath)) {
                        stack.add(childPath)
                    }
                }
            }
        }
    }
}
