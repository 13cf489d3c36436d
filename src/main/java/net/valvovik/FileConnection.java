/*
 * File access through the same connection interface as sockets: create, delete, size, existence,
 * directory creation and listing, with d() and i() returning data streams and a() a plain
 * InputStream.
 */
package net.valvovik;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import o7.StreamConnection;

/**
 * Extends StreamConnection and narrows a(), d() and i() to the stream types declared here.
 */
public interface FileConnection extends StreamConnection {

    @Override
    InputStream a();

    void create() throws IOException;

    long fileSize() throws IOException;

    @Override
    DataOutputStream d();

    void delete() throws IOException;

    boolean exists();

    void mkdir() throws IOException;

    Enumeration list() throws IOException;

    @Override
    DataInputStream i();

    boolean isDirectory();

}
