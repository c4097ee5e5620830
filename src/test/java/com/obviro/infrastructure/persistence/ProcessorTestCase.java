/*
 * Gives processor tests two helpers: compile writes source strings to files and runs the system
 * javac into a chosen output folder, and read points the thread's context class loader at given
 * output folders before calling IndexReader.read. Because read replaces the context loader, the
 * After method puts back the loader captured when the test object was built.
 */
package com.obviro.infrastructure.persistence;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles entity sources with javac, which finds the processor through its registration, and
 * reads the written index back with IndexReader.
 */
public abstract class ProcessorTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured at construction, before any read call replaces it.
     */
    private final ClassLoader original = Thread.currentThread().getContextClassLoader();

    @After
    public void restoreClassLoader() {
        Thread.currentThread().setContextClassLoader(original);
    }

    /**
     * Compiles the sources into out with the given processor options, on the test's class path.
     */
    boolean compile(File out, DiagnosticCollector<JavaFileObject> diagnostics,
            List<String> options, String... sources) throws IOException {
        File dir = folder.newFolder();
        List<File> files = new ArrayList<File>();
        for (String source : sources) {
            // Names come from the running count, giving Source0.java, Source1.java and so on;
            // javac accepts them because the test sources declare no public top-level class.
            File file = new File(dir, "Source" + files.size() + ".java");
            Writer writer = new FileWriter(file);
            try {
                writer.write(source);
            } finally {
                writer.close();
            }
            files.add(file);
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null);
        List<String> args = new ArrayList<String>(options);
        // The test's own class path lets javac find the processor registration and
        // javax.persistence.Entity.
        args.addAll(Arrays.asList("-d", out.getPath(), "-classpath", System.getProperty("java.class.path")));
        try {
            // call returns false when any error is reported, including one raised by the
            // processor.
            return javac.getTask(null, fileManager, diagnostics, args, null,
                    fileManager.getJavaFileObjectsFromFiles(files)).call();
        } finally {
            fileManager.close();
        }
    }

    boolean compile(File out, List<String> options, String... sources) throws IOException {
        return compile(out, null, options, sources);
    }

    /**
     * Reads the indexes of the given class outputs alone, as the context class loader finds them.
     */
    List<IndexReader.EntityIndex> read(File... outs) throws IOException {
        URL[] urls = new URL[outs.length];
        for (int i = 0; i < outs.length; i++) {
            urls[i] = outs[i].toURI().toURL();
        }
        // A null parent means only the given folders are searched, so index files elsewhere on the
        // test class path are not picked up.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, null));
        return IndexReader.read();
    }
}
