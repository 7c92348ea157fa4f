/*
 * Lazily created singleton around one ThreadPoolExecutor whose tasks wait in an unbounded
 * LinkedBlockingQueue. execute forwards a task and clear drops tasks not yet started.
 */
package net.dalrezo.aidetect.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

  //线程池
  private ThreadPoolExecutor threadPoolExecutor = null;

  //任务队列
  private LinkedBlockingQueue<Runnable> queue;

  private ThreadPool(){
    if(queue == null){
      queue = new LinkedBlockingQueue<>();
    }
    if(threadPoolExecutor == null){
      // With an unbounded queue, the executor never grows past its 3 core threads, so at most
      // three tasks run at once.
      threadPoolExecutor = new ThreadPoolExecutor(3, 10,0, TimeUnit.MILLISECONDS, queue);
    }
  }
  private static ThreadPool pool;
  public static ThreadPool getInstant(){
    if(pool == null){
      pool = new ThreadPool();
    }
    return pool;
  }

  public void execute(Runnable runnable){
    if(threadPoolExecutor != null){
      threadPoolExecutor.execute(runnable);
    }
  }

  public void clear(){
    if(queue != null){
      // Running tasks continue; removed requests never run, so their callbacks never fire.
      queue.clear();
    }
  }
}
