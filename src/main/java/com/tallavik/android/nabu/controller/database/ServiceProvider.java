/*
 * Lazily created singleton that captures a FileCache and a UuidEncoder once, in its private
 * constructor, and returns those same references on every later getter call. It uses the same
 * double-checked locking as DatabaseProvider.
 */
package com.tallavik.android.nabu.controller.database;

import com.tallavik.android.nabu.base.util.FileCache;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;

public class ServiceProvider {

    private static volatile ServiceProvider ourInstance;

    final FileCache baseService;
    final UuidEncoder utilsService;

    private ServiceProvider() {

        this.baseService = FileCache.getInstance();
        this.utilsService = UuidEncoder.getInstance();
    }


    public static ServiceProvider getInstance() {
        //return singleton instance
        if (ourInstance == null) {
            synchronized (ServiceProvider.class) {
                // The second null check under the lock stops concurrent first callers from each
                // building a separate instance with its own captured services.
                if (ourInstance == null) {
                    ourInstance = new ServiceProvider();
                }
            }
        }
        return ourInstance;
    }


    public FileCache getBaseService()
    {
        return this.baseService;
    }


    public UuidEncoder getUtilsService()
    {
        return this.utilsService;
    }

}
