/*
 * Decorator around a compiler output file object that logs each call and delegates it unchanged,
 * except openOutputStream, which writes the class bytes under a chosen class directory and package
 * path instead of where the wrapped object points. The compiler obtains these objects from the
 * forwarding file manager in LicenseCompiler and calls openOutputStream to emit a class. The three
 * fields are set once in the constructor and only read afterwards.
 */
package packager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;

import javax.lang.model.element.Modifier;
import javax.lang.model.element.NestingKind;
import javax.tools.JavaFileObject;

public class MyJavaFileObject implements JavaFileObject {
    /**
     * The file object from the standard file manager; it answers every query except the choice of
     * where output is written.
     */
    private JavaFileObject decorated;
    /**
     * Dotted package name, turned into a directory path when the output stream is opened.
     */
    private String packageName;
    /**
     * Root directory for output; null or empty makes the path relative to the working directory
     * instead.
     */
    private String classDir;
    public MyJavaFileObject(JavaFileObject decorated, String packageName, String classDir) {
        this.decorated = decorated;
        this.packageName = packageName;
        this.classDir = classDir;
    }
    @Override
    public Modifier getAccessLevel() {
        System.out.println("yyyyyyyyyyyyyy. getAccessLevel:" + decorated.getName());
        return decorated.getAccessLevel();
    }
    @Override
    public Kind getKind() {
        System.out.println("yyyyyyyyyyyyyy. getKind:" + decorated.getName());
        return decorated.getKind();
    }
    @Override
    public boolean isNameCompatible(String simpleName, Kind kind) {
        System.out.println("yyyyyyyyyyyyyy. isNameCompatible:" + decorated.getName());
        return decorated.isNameCompatible(simpleName, kind);
    }
    @Override
    public NestingKind getNestingKind() {
        System.out.println("yyyyyyyyyyyyyy. getNestingKind:" + decorated.getName());
        return decorated.getNestingKind();
    }
    @Override
    public URI toUri() {
        System.out.println("yyyyyyyyyyyyyy. toUri: " + decorated.toUri());
        return decorated.toUri();
    }
    @Override
    public String getName() {
        System.out.println("yyyyyyyyyyyyyy. getName:" + decorated.getName());
        return decorated.getName();
    }
    @Override
    public InputStream openInputStream() throws IOException {
        System.out.println("yyyyyyyyyyyyyy. openInputStream:" + decorated.getName());
        return decorated.openInputStream();
    }
    @Override
    public OutputStream openOutputStream() throws IOException {
        System.out.println("yyyyyyyyyyyyyy. getOutputStream:" + decorated.getName());
        // For example "a.b" becomes "a/b"; these directories must already exist, because
        // FileOutputStream does not create them.
        String normalizedPackage = packageName.replace(".", "/");
        System.out.println("normalized package:" + normalizedPackage);
        File file = null;
        if (classDir == null || classDir.length() == 0) {
        	System.out.println("form 1");
        	// The name comes from this object's own getName, so it is the wrapped object's name
        	// placed after the package directories.
        	file = new File(normalizedPackage+ "/" + getName());
        } else {
            // new File(parent, child) resolves the package path under classDir, so package "util"
            // gives classDir/util/ followed by the name.
            file = new File(classDir, normalizedPackage+ "/" + getName());
        }
        System.out.println(file.getAbsolutePath());
        return new FileOutputStream(file);
    }
    @Override
    public Reader openReader(boolean ignoreEncodingErrors) throws IOException {
        System.out.println("yyyyyyyyyyyyyy. openReader:" + decorated.getName());
        return decorated.openReader(ignoreEncodingErrors);
    }
    @Override
    public Writer openWriter() throws IOException {
        System.out.println("yyyyyyyyyyyyyy. openWriter:" + decorated.getName());
        return decorated.openWriter();
    }
    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
        System.out.println("yyyyyyyyyyyyyy. getCharContent:" + decorated.getName());
        return decorated.getCharContent(ignoreEncodingErrors);
    }
    @Override
    public long getLastModified() {
        System.out.println("yyyyyyyyyyyyyy. getLastModified:" + decorated.getName());
        return decorated.getLastModified();
    }
    @Override
    public boolean delete() {
        System.out.println("yyyyyyyyyyyyyy. delete:" + decorated.getName());
        return decorated.delete();
    }
}
