package com.torbera.commons

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

/**
 * Job queue class that processes all jobs submitted to it. Uses channel and coroutine scope to achieve this.
 */
class JobQueue(private val enabled:Boolean = false, val dispatcher: CoroutineDispatcher){
    @Volatile
    private var job: Job? = null
    private val jobChannel = Channel<Job>(Channel.UNLIMITED)
    /**
     * SupervisorJob keeps one failing job from cancelling the loop or sibling jobs.
     */
    private val supervisor = SupervisorJob()
    private val scope = CoroutineScope(dispatcher + supervisor)

    init {
        scope.launch {
            while (isActive) {
                try {
                    // When enabled, wait until the main activity is visible before taking the next job
                    if (enabled){
                        if (withContext(Dispatchers.Main){
                                MyMainActivity.isVisible()
                            }.not()) {
                            delay(100.milliseconds)
                            continue
                        }
                    }
                    job = jobChannel.receive()
                    job?.join()
                    job = null
                }
                catch (e:java.util.concurrent.CancellationException){
                    // On the JVM, Kotlin's CancellationException is this type, so cancelling the
                    // scope ends the loop here.
                    break
                }
                catch (e:Throwable){
                    job = null
                }
            }
        }
    }

    fun cancel(){
        try {
            job?.cancel()
        }
        catch (e:Throwable){}
        try {
            supervisor.cancel()
        }
        catch (e:Throwable){}
        try {
            jobChannel.close()
        }
        catch (e:Throwable){}
    }

    fun cancelNow(){
        try {
            job?.cancel()
        }
        catch (e:Throwable){}
        try {
            supervisor.cancelChildren()
        }
        catch (e:Throwable){}
        try {
            // Cancelling, rather than closing, also discards jobs still buffered.
            jobChannel.cancel()
        }
        catch (e:Throwable){}
    }

    fun submit(block:suspend CoroutineScope.() -> Unit){
        // LAZY keeps the block from running until the loop joins it, so submitted blocks run one
        // at a time in queue order. UNDISPATCHED sends it in the caller's thread before submit
        // returns, so the queue order is the submission order.
        val j = scope.launch(start = CoroutineStart.LAZY,block =  block)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                jobChannel.send(j)
            }
            catch (e:Throwable){

            }
        }
    }

    suspend fun <T> submitAsync(block:suspend CoroutineScope.() -> T):T{
        // async starts the block at once, outside queue order; the loop only waits for it to
        // finish before taking the next job.
        val j = scope.async(block = block)
        jobChannel.send(j)
        return j.await()
    }
}
