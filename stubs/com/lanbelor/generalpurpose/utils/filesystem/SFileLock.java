/*
 * Stand-in for the maker's general-purpose file lock (class SFileLock), which cannot be had. An
 * exclusive java.nio lock on a lock file, with only the members this project calls.
 */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class SFileLock {

	private final File file;
	private final String owner;
	private RandomAccessFile raf;
	private FileLock lock;

	public SFileLock(File lockFile, String owner) {
		this.file = lockFile;
		this.owner = owner;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Waits until it holds an exclusive lock on the file, against other processes and other locks
	 * of this process, then writes text into it.
	 */
	public void lockFile(String text) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		raf = new RandomAccessFile(file, "rw");
		while (lock == null) {
			try {
				lock = raf.getChannel().lock();
			} catch (OverlappingFileLockException e) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new IOException("interrupted while waiting for " + file, ie);
				}
			}
		}
		writeFile(text.getBytes());
	}

	/**
	 * Replaces the content of the locked file.
	 */
	public void writeFile(byte[] bytes) throws IOException {
		FileChannel channel = raf.getChannel();
		channel.truncate(0);
		channel.write(ByteBuffer.wrap(bytes), 0);
		channel.force(true);
	}

	public void releaseFileLock() throws IOException {
		try {
			if (lock != null) {
				lock.release();
			}
		} finally {
			lock = null;
			if (raf != null) {
				raf.close();
			}
			raf = null;
		}
	}

	@Override
	public String toString() {
		return "SFileLock " + file + " owned by " + owner;
	}
}
