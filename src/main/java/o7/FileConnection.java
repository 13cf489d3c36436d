/*
 * Maps a connection path onto a java.io.File and answers the file calls through it. The
 * constructor accepts the path only when it begins with a registered root. It then fixes the File
 * for the life of the object, so every later call works on that one File. Stream openers wrap
 * checked failures in unchecked ones. create, delete and mkdir turn a false result into an
 * IOException.
 */
package o7;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import net.valvovik.RootRegistry;

/**
 * A file connection (Connector, "file:///path"): path is a local path without its leading '/', and must
 * start with a root of RootRegistry ("sdcard/"). fileSize is -1 when the file is missing, list
 * ends folder names in '/'; the stream openers throw IllegalStateException when the file cannot
 * be opened.
 */
class FileConnection implements net.valvovik.FileConnection {
  final File file;

  FileConnection(String path) throws IOException {
    // The first root that prefixes path wins; for example "sdcard/a.txt" under root "sdcard/"
    // becomes the File "/sdcard/a.txt".
    for (Enumeration e = RootRegistry.listRoots(); e.hasMoreElements(); ) {
      if (path.startsWith((String) e.nextElement())) {
        file = new File("/" + path);
        return;
      }
    }
    throw new IOException("no root for " + path);
  }

  @Override
  public InputStream a() {
    // Same stream as i(), handed out as a plain InputStream.
    return i();
  }

  @Override
  public void create() throws IOException {
    if (!file.createNewFile()) {
      throw new IOException("exists " + file);
    }
  }

  @Override
  public long fileSize() {
    // A folder and a missing path both give -1, since isFile is false for both.
    return file.isFile() ? file.length() : -1;
  }

  @Override
  public DataOutputStream d() {
    try {
      // FileOutputStream without the append flag truncates an existing file, so writing through
      // d() replaces its content.
      return new DataOutputStream(new FileOutputStream(file));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void delete() throws IOException {
    if (!file.delete()) {
      throw new IOException("cannot delete " + file);
    }
  }

  @Override
  public boolean exists() {
    return file.exists();
  }

  @Override
  public void mkdir() throws IOException {
    if (!file.mkdir()) {
      throw new IOException("cannot make " + file);
    }
  }

  @Override
  public Enumeration list() throws IOException {
    // listFiles gives null when the File is not a readable folder, and that becomes the
    // IOException below.
    File[] files = file.listFiles();
    if (files == null) {
      throw new IOException("not a folder " + file);
    }
    Vector<String> names = new Vector<String>();
    for (File f : files) {
      names.addElement(f.isDirectory() ? f.getName() + "/" : f.getName());
    }
    return names.elements();
  }

  @Override
  public DataInputStream i() {
    try {
      return new DataInputStream(new FileInputStream(file));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean isDirectory() {
    return file.isDirectory();
  }

  /**
   * Holds no open resource; streams from a(), d() and i() are not tracked here and are closed by
   * whoever opened them.
   */
  @Override
  public void close() {
  }
}
