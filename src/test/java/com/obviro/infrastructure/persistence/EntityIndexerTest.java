/*
 * Tests the entity annotation processor by compiling small source strings with javac and reading
 * the written index back through the helpers of ProcessorTestCase. The tests check that the
 * processor options reach the index, that a rejected entity fails the compile while names from an
 * earlier compile into the same output remain, that a single excludes name is kept, and that
 * entities generated in a later processing round are indexed with those of the first round.
 */
package com.obviro.infrastructure.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.TypeElement;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import org.junit.Test;

/**
 * Indexes entities through the processor as javac finds it.
 */
public class EntityIndexerTest extends ProcessorTestCase {

    @Test
    public void indexesEntitiesWithTheProcessorOptions() throws IOException {
        File out = folder.newFolder();
        // Helper has no annotation and Line is nested in Outer, so the expected set shows that
        // unannotated classes are skipped and that nested entities are recorded by binary name
        // with a dollar sign.
        assertTrue(compile(out, Arrays.asList("-Aproduct=shop", "-Aprefix=sh_", "-Adependencies=core,auth"),
                "package shop; @javax.persistence.Entity class Order {}",
                "package shop; class Outer { @javax.persistence.Entity static class Line {} }",
                "package shop; class Helper {}"));

        List<IndexReader.EntityIndex> indexes = read(out);
        assertEquals(1, indexes.size());
        IndexReader.EntityIndex index = indexes.get(0);
        assertEquals(new HashSet<String>(Arrays.asList("shop.Order", "shop.Outer$Line")), index.entities);
        assertEquals("shop", index.product);
        assertEquals("sh_", index.prefix);
        // Dependencies come back as a list in the order given in the option.
        assertEquals(Arrays.asList("core", "auth"), index.dependencies);
        // noschema is false when no noschema option is passed.
        assertFalse(index.noschema);
    }

    @Test
    public void rejectsEntityWithoutNoArgumentConstructorAndKeepsEarlierNames() throws IOException {
        File out = folder.newFolder();
        List<String> options = Arrays.asList("-Aproduct=shop");
        // The second compile writes into the same out folder, so its index has to keep Order from
        // this first run.
        assertTrue(compile(out, options, "package shop; @javax.persistence.Entity class Order {}"));

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        // The collector captures the processor's error, and compile returns false because that
        // error fails the task.
        assertFalse(compile(out, diagnostics, options,
                "package shop; @javax.persistence.Entity class Item {}",
                "package shop; @javax.persistence.Entity class Bad { Bad(int id) {} }"));
        assertTrue(diagnostics.getDiagnostics().toString().contains(
                "Entity shop.Bad requires a no argument constructor"));

        // Bad is absent, while Item from the failing compile and Order from the first compile both
        // remain.
        assertEquals(new HashSet<String>(Arrays.asList("shop.Order", "shop.Item")), read(out).get(0).entities);
    }

    @Test
    public void keepsASingleExcludedName() throws IOException {
        File out = folder.newFolder();
        assertTrue(compile(out, Arrays.asList("-Aproduct=crm", "-Aexcludes=crm.Contact"),
                "package crm; @javax.persistence.Entity class Contact {}"));

        // A value with no comma still yields a one element set.
        assertEquals(new HashSet<String>(Arrays.asList("crm.Contact")), read(out).get(0).excludes);
    }

    /**
     * Generates one more entity in its first round, so the compilation takes a second round.
     */
    @SupportedAnnotationTypes("javax.persistence.Entity")
    public static class Generator extends AbstractProcessor {
        /**
         * Set on the first call so shop.Invoice is created only once; the Filer throws if the same
         * type is created again in a later round.
         */
        private boolean generated;

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
            if (!generated) {
                generated = true;
                try {
                    Writer writer = processingEnv.getFiler().createSourceFile("shop.Invoice").openWriter();
                    writer.write("package shop; @javax.persistence.Entity public class Invoice {}");
                    writer.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Returning false leaves the Entity annotations unclaimed, so EntityIndexer still
            // receives them.
            return false;
        }
    }

    @Test
    public void indexesEntitiesOfEveryRoundOnce() throws IOException {
        File out = folder.newFolder();
        // Naming processors with -processor turns off discovery through the registration, so
        // EntityIndexer has to be listed beside Generator.
        assertTrue(compile(out, Arrays.asList("-Aproduct=shop", "-processor",
                EntityIndexer.class.getName() + "," + Generator.class.getName()),
                "package shop; @javax.persistence.Entity class Order {}"));

        // Invoice exists only from the generated round, so its presence shows that names from
        // later rounds reach the index.
        assertEquals(new HashSet<String>(Arrays.asList("shop.Order", "shop.Invoice")), read(out).get(0).entities);
    }
}
