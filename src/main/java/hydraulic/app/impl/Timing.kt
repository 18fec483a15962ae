package hydraulic.app.impl

/** When the program's `main` reached the framework, from [System.nanoTime]. */
internal var mainReachedAt = System.nanoTime()

internal fun secondsSinceMainWasReached(): Double = (System.nanoTime() - mainReachedAt) / 1e9
