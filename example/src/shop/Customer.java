/*
 * Declares an empty entity in package shop for the processor to index.
 */
package shop;

import javax.persistence.Entity;

@Entity
public class Customer {
}
