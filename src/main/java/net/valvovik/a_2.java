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
public interface a_2 extends StreamConnection {

    @Override
    InputStream a();

    void b() throws IOException;

    long c() throws IOException;

    @Override
    DataOutputStream d();

    void e() throws IOException;

    boolean f();

    void g() throws IOException;

    Enumeration h() throws IOException;

    @Override
    DataInputStream i();

    boolean isDirectory();

}
