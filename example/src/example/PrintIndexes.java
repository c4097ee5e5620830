/*
 * Reads every entity index through IndexReader and prints each one's product, prefix, entity
 * names, dependencies, noschema flag and excludes on one line, then prints the product list from
 * findAllProducts.
 */
package example;

import com.obviro.infrastructure.persistence.IndexReader;

/**
 * Prints every index found on the class path, then the products that have a schema.
 */
public class PrintIndexes {

    public static void main(String[] args) {
        for (IndexReader.EntityIndex index : IndexReader.read()) {
            System.out.println("product=" + index.product + " prefix=" + index.prefix
                    + " entities=" + index.entities + " dependencies=" + index.dependencies
                    + " noschema=" + index.noschema + " excludes=" + index.excludes);
        }
        // findAllProducts leaves out products whose index has noschema set, as IndexReaderTest
        // shows with audit, so this list can be shorter than the lines printed above.
        System.out.println("products with a schema: " + IndexReader.findAllProducts());
    }
}
