package com.obviro.infrastructure.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles entity sources with javac, which finds the processor through its registration, and
 * reads the written index back with IndexReader.
 */
public class EntityIndexerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ClassLoader original = Thread.currentThread().getContextClassLoader();

    @After
    public void restoreClassLoader() {
        Thread.currentThread().setContextClassLoader(original);
    }

    /**
     * Compiles the sources into out with the given processor options, on the test's class path.
     */
    static boolean compile(TemporaryFolder folder, File out, DiagnosticCollector<JavaFileObject> diagnostics,
            List<String> options, String... sources) throws IOException {
        File dir = folder.newFolder();
        List<File> files = new ArrayList<File>();
        for (String source : sources) {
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
        args.addAll(Arrays.asList("-d", out.getPath(), "-classpath", System.getProperty("java.class.path")));
        try {
            return javac.getTask(null, fileManager, diagnostics, args, null,
                    fileManager.getJavaFileObjectsFromFiles(files)).call();
        } finally {
            fileManager.close();
        }
    }

    static boolean compile(TemporaryFolder folder, File out, List<String> options, String... sources)
            throws IOException {
        return compile(folder, out, null, options, sources);
    }

    /**
     * Reads the indexes of the given class outputs alone, as the context class loader finds them.
     */
    static List<IndexReader.EntityIndex> read(File... outs) throws IOException {
        URL[] urls = new URL[outs.length];
        for (int i = 0; i < outs.length; i++) {
            urls[i] = outs[i].toURI().toURL();
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, null));
        return IndexReader.read();
    }

    @Test
    public void indexesEntitiesWithTheProcessorOptions() throws IOException {
        File out = folder.newFolder();
        assertTrue(compile(folder, out, Arrays.asList("-Aproduct=shop", "-Aprefix=sh_", "-Adependencies=core,auth"),
                "package shop; @javax.persistence.Entity class Order {}",
                "package shop; class Outer { @javax.persistence.Entity static class Line {} }",
                "package shop; class Helper {}"));

        List<IndexReader.EntityIndex> indexes = read(out);
        assertEquals(1, indexes.size());
        IndexReader.EntityIndex index = indexes.get(0);
        assertEquals(new HashSet<String>(Arrays.asList("shop.Order", "shop.Outer$Line")), index.entities);
        assertEquals("shop", index.product);
        assertEquals("sh_", index.prefix);
        assertEquals(Arrays.asList("core", "auth"), index.dependencies);
        assertFalse(index.noschema);
    }

    @Test
    public void rejectsEntityWithoutNoArgumentConstructorAndKeepsEarlierNames() throws IOException {
        File out = folder.newFolder();
        List<String> options = Arrays.asList("-Aproduct=shop");
        assertTrue(compile(folder, out, options, "package shop; @javax.persistence.Entity class Order {}"));

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        assertFalse(compile(folder, out, diagnostics, options,
                "package shop; @javax.persistence.Entity class Item {}",
                "package shop; @javax.persistence.Entity class Bad { Bad(int id) {} }"));
        assertTrue(diagnostics.getDiagnostics().toString().contains(
                "Entity shop.Bad requires a no argument constructor"));

        assertEquals(new HashSet<String>(Arrays.asList("shop.Order", "shop.Item")), read(out).get(0).entities);
    }

    @Test
    public void keepsASingleExcludedName() throws IOException {
        File out = folder.newFolder();
        assertTrue(compile(folder, out, Arrays.asList("-Aproduct=crm", "-Aexcludes=crm.Contact"),
                "package crm; @javax.persistence.Entity class Contact {}"));

        assertEquals(new HashSet<String>(Arrays.asList("crm.Contact")), read(out).get(0).excludes);
    }
}
