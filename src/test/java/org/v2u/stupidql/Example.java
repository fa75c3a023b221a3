/*
 * Walks through basic use of StupidQL against an in-memory H2 database in MySQL mode. It creates a
 * person table with raw SQL, inserts two Person beans and keeps their generated ids, changes one
 * row from a partly filled bean, and deletes the other. After each step it reads the rows back as
 * beans and prints them.
 */
package org.v2u.stupidql;

import java.util.List;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A short tour of StupidQL on an H2 database in memory, in MySQL mode.
 */
public class Example {

    public static class Person {
        private Long id;
        private String name;
        private Integer age;

        public Person() {
        }

        public Person(String name, Integer age) {
            this.name = name;
            this.age = age;
        }

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }

        @Override
        public String toString() {
            return "Person{id=" + id + ", name=" + name + ", age=" + age + "}";
        }
    }

    public static void main(String[] args) {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
        // DATABASE_TO_LOWER stores unquoted identifiers in lower case.
        ds.setURL("jdbc:h2:mem:example;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        StupidQL q = StupidQL.init(ds);

        q.addRaw("create table person (id bigint auto_increment primary key,"
                + " name varchar(50), age int)").update();

        Long ann = q.insert(new Person("Ann", 31));
        Long bob = q.insert(new Person("Bob", 42));
        System.out.println("inserted ids " + ann + " and " + bob);
        print("after insert", q.select("person").add("order by id").fetchBeans(Person.class));

        // The null name is left out of the update, so only Ann's age changes, to 32.
        Person older = new Person(null, 32);
        q.update(older, "id = ?", ann);
        print("after update", q.select("person").add("order by id").fetchBeans(Person.class));

        q.delete("person", "id = ?", bob);
        // #{1} binds the first extra argument, 30, as a query parameter.
        print("after delete", q.select("person", "age > #{1}", 30).fetchBeans(Person.class));
    }

    private static void print(String step, List<Person> people) {
        System.out.println(step + ":");
        people.forEach(p -> System.out.println("  " + p));
    }
}
