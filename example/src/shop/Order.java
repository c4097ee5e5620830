/*
 * Declares entity shop.Order with a nested static entity that is indexed too.
 */
package shop;

import javax.persistence.Entity;

@Entity
public class Order {

    // Nested entities are indexed by binary name: shop.Order$Line.
    @Entity
    public static class Line {
    }
}
