/*
 * Loads artwork for up to 12 visible titles on three background threads and hands each result to
 * the ready callback through post. Jobs are kept per title in an insertion-ordered map. Each
 * prepare call cancels the jobs whose titles have left the visible set. Close cancels everything
 * and shuts the pool down.
 */
package fr.obsaren.tv

import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Prepares the first 12 distinct titles and cancels work for titles outside them. */
class BrowseArtworkPreparation(private val post: (() -> Unit) -> Unit) {
    private val executor = ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    private val jobs = LinkedHashMap<Title, Job>()
    private var deliver: (Title) -> Unit = { }
    private class Job { lateinit var task: FutureTask<Unit> }

    @Synchronized
    fun prepare(titles: List<Title>, load: (Title) -> Title, ready: (Title) -> Unit) {
        deliver = ready
        // Titles are made distinct by id before 12 are taken, so repeated ids never use up visible
        // slots.
        val visible = titles.distinctBy { it.id }.take(12).toSet()
        jobs.keys.filterNot { it in visible }.forEach {
            jobs.remove(it)?.task?.cancel(true)
        }
        // Purge drops cancelled tasks that are still queued, so they stop taking up the queue.
        executor.purge()
        visible.forEach { title ->
            if (title !in jobs && !executor.isShutdown) {
                val job = Job()
                job.task = FutureTask(Callable {
                    // An interrupt yields no result, while any other failure still marks the
                    // original title ready.
                    val enriched = try {
                        load(title).copy(artworkReady = true)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt(); null
                    } catch (e: Exception) { title.copy(artworkReady = true) }
                    // A cancelled job's worker is interrupted, so it posts nothing.
                    if (enriched != null && !Thread.currentThread().isInterrupted) post {
                        // Only deliver if this job is still the current one for the title.
                        val callback = synchronized(this) { if (jobs[title] == job) deliver else null }
                        callback?.invoke(enriched)
                    }
                })
                jobs[title] = job
                executor.execute(job.task)
            }
        }
    }

    @Synchronized
    fun clear() {
        jobs.values.forEach { it.task.cancel(true) }
        jobs.clear()
        executor.purge()
    }

    fun close() {
        clear()
        executor.shutdownNow()
    }
}
