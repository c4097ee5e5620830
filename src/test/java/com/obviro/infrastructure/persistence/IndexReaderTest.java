/*
 * Tests how IndexReader combines index files from several class output folders, each compiled on
 * its own and then placed together on one context class loader by read. It covers merging two
 * outputs of the same product and listing products, where an output marked noschema is still read
 * but left out of findAllProducts.
 */
package com.obviro.infrastructure.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Reads index files that the processor wrote into several class outputs.
 */
public class IndexReaderTest extends ProcessorTestCase {

    /**
     * Two class outputs of shop with no prefix.
     */
    private File[] shopOutputs() throws IOException {
        File order = folder.newFolder();
        assertTrue(compile(order, Arrays.asList("-Aproduct=shop", "-Adependencies=core"),
                "package shop; @javax.persistence.Entity class Order {}"));
        File item = folder.newFolder();
        assertTrue(compile(item, Arrays.asList("-Aproduct=shop", "-Adependencies=auth,mail"),
                "package shop; @javax.persistence.Entity class Item {}"));
        return new File[] {order, item};
    }

    @Test
    public void mergesIndexesOfOneProductWithNoPrefix() throws IOException {
        List<IndexReader.EntityIndex> indexes = read(shopOutputs());

        assertEquals(1, indexes.size());
        assertEquals(new HashSet<String>(Arrays.asList("shop.Order", "shop.Item")), indexes.get(0).entities);
        // Sorted first because the test does not rely on the order in which merged dependencies
        // come back.
        List<String> dependencies = new ArrayList<String>(indexes.get(0).dependencies);
        Collections.sort(dependencies);
        assertEquals(Arrays.asList("auth", "core", "mail"), dependencies);
    }

    @Test
    public void listsOnlyProductsWithASchema() throws IOException {
        File[] shop = shopOutputs();
        File audit = folder.newFolder();
        assertTrue(compile(audit, Arrays.asList("-Aproduct=audit", "-Anoschema=true"),
                "package audit; @javax.persistence.Entity class Event {}"));

        List<String> products = new ArrayList<String>();
        for (IndexReader.EntityIndex index : read(shop[0], shop[1], audit)) {
            products.add(index.product);
        }
        Collections.sort(products);
        assertEquals(Arrays.asList("audit", "shop"), products);
        // Still runs under the loader that the previous read installed, since the After method
        // only restores the original after the test ends.
        assertEquals(Arrays.asList("shop"), IndexReader.findAllProducts());
    }
}
