/*
 * Sets the current thread's name both in the JVM and in /proc/rk/self/name, and reads that entry
 * back. Errors are printed, not thrown, and a failed read returns null.
 */
package com.obdeto;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.RealtimeThread;

/**
 *  API class that wraps RK-specific calls for naming
 *  the current thread.
 */
public class RK {
    
    public static void setSelfThreadName (String name) {
        Thread t = Thread.currentThread();
        String clazzPrefix;
        
        // NoHeapRealtimeThread is tested first because it extends RealtimeThread and would
        // otherwise get the JR. prefix.
        if (t instanceof NoHeapRealtimeThread)
             clazzPrefix = new String("JN.");
        else if (t instanceof RealtimeThread)
             clazzPrefix = new String("JR.");
        else clazzPrefix = new String("");
        
        try {
            // The JVM name is set without the prefix and before the file write, so it stays even
            // if the write fails.
            Thread.currentThread().setName(name);
            FileOutputStream outs = new FileOutputStream("/proc/rk/self/name", true);
            PrintWriter p = new PrintWriter(outs);
            p.print(clazzPrefix + name);
            p.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String 
    getSelfThreadName () {
         try {
            FileInputStream ins = new FileInputStream("/proc/rk/self/name");
            BufferedReader br = new BufferedReader(new InputStreamReader(ins));
            
            // Only the first line is returned, or null if the entry is empty.
            String name = br.readLine();
            br.close();
            return name;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
