/*
 * Reads the index files that EntityIndexer writes into every classpath location and turns them
 * into EntityIndex objects, one per product and prefix. read() finds each file through the context
 * class loader and deserializes its objects in the order they were written. Files that share a
 * product and prefix are merged into one entry. findAllProducts() builds on read() to list product
 * names, and parseDependencies() turns the stored comma string into a list.
 */
package com.obviro.infrastructure.persistence;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Iterates over all registered index files and
 * collects their product content.
 */
public final class IndexReader {

    private IndexReader() {
    }

    /**
     * Encapsulated data per product that is placed into the index file.
     */
    public static final class EntityIndex {

        /**
         * read() fills these in the order the indexer writes them. Only product and prefix take
         * part in equals and hashCode, so files for the same product and prefix collapse into one
         * map key.
         */
        public String product;
        public String prefix;
        public List<String> dependencies;
        public boolean noschema;
        public Set<String> entities;
        public Set<String> excludes;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            EntityIndex other = (EntityIndex) obj;
            if (prefix == null) {
                if (other.prefix != null) return false;
            } else if (!prefix.equals(other.prefix)) return false;
            if (product == null) {
                if (other.product != null) return false;
            } else if (!product.equals(other.product)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
            result = prime * result + ((product == null) ? 0 : product.hashCode());
            return result;
        }

        /**
         * Does nothing unless both sides share product and prefix. noschema becomes true if either
         * side sets it, and dependencies are appended with duplicates kept; both lists must be
         * non-null, which read() ensures. For entities and excludes, a null side takes the other's
         * set by reference, so later merges add into that set.
         */
        void merge(EntityIndex entityIndex) {
            if (!this.equals(entityIndex)) {
                return;
            }
            this.noschema |= entityIndex.noschema;
            dependencies.addAll(entityIndex.dependencies);
            if (this.entities == null) {
                this.entities = entityIndex.entities;
            } else if (entityIndex.entities != null) {
                this.entities.addAll(entityIndex.entities);
            }
            if (this.excludes == null) {
                this.excludes = entityIndex.excludes;
            } else if (entityIndex.excludes != null) {
                this.excludes.addAll(entityIndex.excludes);
            }
        }
    }

    /**
     * @return the names of all registered products that are not marked as noschema.
     */
    public static List<String> findAllProducts() {
        List<String> products = new ArrayList<String>();
        for (EntityIndex entityIndex : read()) {
            // The list check keeps the first-seen order and drops repeats, such as one product
            // indexed under two prefixes; a null product is listed once like any other name.
            if (!entityIndex.noschema && !products.contains(entityIndex.product)) {
                products.add(entityIndex.product);
            }
        }
        return products;
    }

    /**
     * Iterate over registered index files and retrieve them.
     *
     * @throws IllegalStateException when an index file can't be read or merged
     */
    @SuppressWarnings("rawtypes")
    public static List<EntityIndex> read() {
        // Each key maps to itself, so get() returns the stored instance that later files for the
        // same product and prefix are merged into.
        Map<EntityIndex, EntityIndex> entityIndexes = new HashMap<EntityIndex, EntityIndex>();
        // Declared outside the try so the catch can name the file that failed.
        URL index = null;
        try {
            //iterate over all the index files
            Enumeration<URL> indexes = Thread.currentThread().getContextClassLoader()
                    .getResources(EntityIndexer.OUTPUT_FILE);
            while (indexes.hasMoreElements()) {
                index = indexes.nextElement();
                ObjectInputStream ois = new ObjectInputStream(index.openStream());
                EntityIndex entityIndex = new EntityIndex();
                try {
                    entityIndex.entities = (Set) ois.readObject();
                    entityIndex.product = (String) ois.readObject();
                    entityIndex.prefix = (String) ois.readObject();
                    entityIndex.dependencies = parseDependencies((String) ois.readObject());
                    entityIndex.noschema = (Boolean) ois.readObject();
                    // Excludes is the last object and may be absent. A file without it ends here,
                    // and excludes stays null.
                    try {
                        entityIndex.excludes = (Set) ois.readObject();
                    } catch (EOFException ignore) {
                    }
                } finally {
                    ois.close();
                }
                //Aggregate with the previous entityIndex index.
                EntityIndex previousIndex = entityIndexes.get(entityIndex);
                // The first file seen for a key becomes the stored entry, and later ones are
                // folded into it.
                if (previousIndex == null) {
                    entityIndexes.put(entityIndex, entityIndex);
                    continue;
                }
                previousIndex.merge(entityIndex);
            }

        } catch (Throwable t) {
            Logger.getLogger(IndexReader.class).error(
                    "Failed to read index: " + (index != null ? index.toString() : ""), t);
            // What was read so far is not the whole list, so it is not returned as if it were.
            throw new IllegalStateException("Failed to read index: " + index, t);
        }
        // Order follows the hash map, not the classpath order of the files.
        return new ArrayList<EntityIndex>(entityIndexes.values());
    }

    /**
     * Entries are not trimmed, so "a, b" gives ["a", " b"]. split drops trailing empty strings, so
     * "a," gives ["a"] and "," gives an empty array, which the length check turns into an empty
     * list.
     */
    static List<String> parseDependencies(String dependencies) {
        if (dependencies == null) {
            return new ArrayList<String>();
        }
        String[] depsArray = dependencies.split(",");
        if (depsArray.length == 0) {
            return new ArrayList<String>();
        }
        List<String> result = new ArrayList<String>(depsArray.length);
        for (String dep : depsArray) {
            result.add(dep);
        }
        return result;
    }
}
