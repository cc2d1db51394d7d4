fun extensionJob(job: String, args: List<String>): Boolean = false
