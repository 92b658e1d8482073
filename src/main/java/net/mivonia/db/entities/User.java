/*
 * Mutable holder for one user's id and name, filled either through the two-argument constructor
 * or, after the empty one, through the setters.
 */
package net.mivonia.db.entities;

/**
 * 用户，对应 users 表
 */
public class User {
    private Integer id;
    private String name;

    public User() {
    }

    public User(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
