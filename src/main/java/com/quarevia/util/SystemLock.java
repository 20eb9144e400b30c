/*
 * Wraps an exclusive, non-blocking file lock. The constructor opens the file read-write, tryLock
 * attempts the lock on that channel, and release frees the lock and closes the channel. If opening
 * fails, the channel stays null and tryLock returns false.
 */
package com.quarevia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemLock {

  private FileChannel channel = null;
  private FileLock lock = null;

  public SystemLock(File path) {

    try {
      // Mode "rw" creates the file when it does not exist.
      channel = new RandomAccessFile(path, "rw").getChannel();
    } catch (FileNotFoundException ex) {
      Logger.getLogger(FileLock.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public boolean tryLock() {
    try {
      lock = channel.tryLock();
    } catch (Exception e) {
      return false;
    }
    // tryLock returns null when another program already holds the lock
    return lock != null;
  }


  public void release() {
    try {
      lock.release();
      // Closing the channel also closes the file.
      channel.close();
    } catch (Exception ex) {
      Logger.getLogger(SystemLock.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

}
