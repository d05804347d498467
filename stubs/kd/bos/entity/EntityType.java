/*
 * Stand-in for the business platform's entity metadata: an entity type known by its name.
 */
package kd.bos.entity;

public record EntityType(String name) {
}
