/*
 * Keeps a single in-memory FIFO of BLETask entries and starts BLETaskService whenever one is
 * added, so the service can pop and run tasks. Every add, whichever overload is called, goes
 * through enqueue; internal reordering uses super.add so it does not start the service again. A
 * task tagged 0 triggers a reorder of the whole queue by tag before the service is started. create
 * must run before BLETaskService is built, because the service reads getInstance once when its
 * fields are set up.
 */
package com.tallavik.android.nabu.controller.tape.ble;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.Task;
import com.squareup.tape.TaskQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper over TaskQueue to give an interface for queueing {@link BLETask}
 */
public class BLETaskQueue extends TaskQueue{

    /**
     * Process-wide singleton; it stays null until create is first called.
     */
    private static BLETaskQueue instance = null;
    /**
     * Held weakly so the queue does not keep the creating Context alive; startTaskService reads it
     * on every enqueue.
     */
    WeakReference<Context> mContextWeakRef;

    boolean debug = false;


    /**
     * Both add overloads cast to BLETask and route to enqueue, so any caller of the TaskQueue API
     * also triggers prioritizing and a service start. A non-BLETask entry fails at the cast.
     */
    @Override
    public void add(Task  entry) {
        enqueue((BLETask) entry);
    }

    @Override
    public void add(Object  entry) {
        enqueue((BLETask) entry);
    }

    private BLETaskQueue(Context context, ObjectQueue<BLETask> wrappedQueue) {
        super(wrappedQueue);
        mContextWeakRef = new WeakReference<>(context);
    }

    private void startTaskService() {
        Intent intent = new Intent(mContextWeakRef.get(), BLETaskService.class);
        mContextWeakRef.get().startService(intent);
    }

    /**
     * Only the first call builds the queue; later calls return the same instance and ignore their
     * context.
     */
    public static BLETaskQueue create(Context context) {

        if (instance == null) {
            InMemoryObjectQueue<BLETask> storage = new InMemoryObjectQueue<>();
            instance = new BLETaskQueue(context, storage);
        }
        return instance;
    }

    public static BLETaskQueue getInstance() {
        return instance;
    }

    /**
     * The task is stored before the tag check, so a tag-0 task takes part in its own reorder.
     * startTaskService may be called many times; the service's busy flag keeps a second task from
     * starting while one runs.
     */
    public void enqueue(BLETask task) {
        super.add(task);

        if (this.debug) { Logger.i("Added to queue entry= " + task.toString()); }

        synchronized (this) {
            if (task != null) {
                if(task.mTag == 0){
                    prioritizeQueue();   // Reorder the pending tasks by tag.
                }
                startTaskService();
            }
        }
    }

    /**
     * Wraps the base removal so an empty queue, or an exception from it, is logged instead of
     * thrown.
     */
    @Override
    public void remove(){
        try {
            if(super.size() > 0){
                super.remove();
            } else {
                Logger.i("Queue is empty. Nothing to remove from Queue...");
            }
        } catch (Exception e){
            Logger.i("Queue is empty. Nothing to remove from Queue...");
        }
    }

    /**
     * Takes the size once and removes that many entries, one head at a time, through the guarded
     * remove.
     */
    public void removeAll(){
        try {
            int mSize = super.size();
            for(int i = 0; i < mSize; i++){
                this.remove();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drains the queue by peeking and removing each head, then re-adds the kept tasks with
     * super.add so no extra service start is triggered.
     */
    public void prioritizeQueue(){
        try {
            int size = super.size();
            // From 200 entries up, tag-1 tasks are dropped and all others are re-added in their
            // old order.
            if (size >= 200) {
                List<BLETask> NearbySearchTasks = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    BLETask BleTask = (BLETask) this.peek();
                    if (BleTask.mTag != 1) {
                        NearbySearchTasks.add(BleTask);
                    }
                    this.remove();
                }

                for (int i = 0; i < NearbySearchTasks.size(); i++) {
                    super.add(NearbySearchTasks.get(i));
                }
            } else {
                // Below 200 entries, tasks are regrouped by tag: 2 first, then 0, then 1, each
                // group in its old order. For example [1a, 0b, 2c, 0d] becomes [2c, 0b, 0d, 1a].
                // Tasks with any other tag, or a null peek, are dropped.
                List<BLETask> SearchTasks = new ArrayList<>();
                List<BLETask> AlarmTasks = new ArrayList<>();
                List<BLETask> NearbyTasks = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    BLETask BleTask = (BLETask) this.peek();
                    if (BleTask != null) {
                        if (BleTask.mTag == 2) {
                            SearchTasks.add(BleTask);
                        } else if (BleTask.mTag == 0) {
                            AlarmTasks.add(BleTask);
                        } else if (BleTask.mTag == 1) {
                            NearbyTasks.add(BleTask);
                        }
                    }
                    this.remove();
                }

                for (int i = 0; i < SearchTasks.size(); i++) {
                    super.add(SearchTasks.get(i));
                }
                for (int i = 0; i < AlarmTasks.size(); i++) {
                    super.add(AlarmTasks.get(i));
                }
                for (int i = 0; i < NearbyTasks.size(); i++) {
                    super.add(NearbyTasks.get(i));
                }
            }
        } catch (Exception ex){
            try{
                ex.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
