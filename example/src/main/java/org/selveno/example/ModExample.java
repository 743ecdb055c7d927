/*
 * Writes a node /modExample with a single-valued "title" and a multi-valued "tags" property in a
 * system session, then reads every property back through the mod wrappers. NodeMod hands out a
 * Properties object that walks the node's properties with one PropertyIterator and, through its
 * Map side, looks each name up again on the node. Values wraps a property's values: the
 * single-value getters read the first value, and iteration wraps each value on its own. The cursor
 * methods and the map lookups are independent, because get and entrySet go back to the node and
 * never move the iterator.
 */
package org.selveno.example;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.selveno.services.content.JCRNodeWrapperImpl;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.mod.JCRNodeWrapperMod;
import org.selveno.services.content.mod.JCRValueWrapperMod;
import org.selveno.services.content.mod.LazyPropertyIteratorMod;

/**
 * Plays the host's part for the mod contracts: a node of the host repository, <code>/modExample</code>, is
 * wrapped as a {@link JCRNodeWrapperMod}; its properties are iterated, each is looked up by name, and its values are
 * used as a single value and in a for-each.
 */
public class ModExample {

    /**
     * Only getProperties is overridden, so every other node operation comes from
     * JCRNodeWrapperImpl.
     */
    static class NodeMod extends JCRNodeWrapperImpl implements JCRNodeWrapperMod {

        NodeMod(Node node) {
            super(node);
        }

        @Override
        public LazyPropertyIteratorMod getProperties() throws RepositoryException {
            // Each call builds a new Properties with its own fresh iterator, so two callers never
            // share a cursor position.
            return new Properties(node);
        }
    }

    /** Iterates the node's properties; looks them up by name on the node only when asked. */
    static class Properties extends AbstractMap<String, JCRValueWrapperMod> implements LazyPropertyIteratorMod {

        /**
         * Kept for the by-name lookups in get and entrySet, which query the node again instead of
         * using the iterator.
         */
        private final Node node;

        /**
         * Fetched once in the constructor; nextProperty, next, hasNext, skip, getSize and
         * getPosition all delegate to it, so they share a single position.
         */
        private final PropertyIterator iterator;

        Properties(Node node) throws RepositoryException {
            this.node = node;
            this.iterator = node.getProperties();
        }

        public Property nextProperty() {
            return iterator.nextProperty();
        }

        public Object next() {
            return iterator.next();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public void skip(long skipNum) {
            iterator.skip(skipNum);
        }

        public long getSize() {
            return iterator.getSize();
        }

        public long getPosition() {
            return iterator.getPosition();
        }

        @Override
        public JCRValueWrapperMod get(Object name) {
            try {
                return node.hasProperty((String) name) ? new Values(node.getProperty((String) name)) : null;
            } catch (RepositoryException e) {
                // Map.get cannot declare checked exceptions, so repository failures surface
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Set<Entry<String, JCRValueWrapperMod>> entrySet() {
            // Rebuilt on every call from a new iterator, in the order the node reports its
            // properties; AbstractMap derives size and containsKey from this set, so each of them
            // rereads the whole node.
            Map<String, JCRValueWrapperMod> all = new LinkedHashMap<>();
            try {
                for (PropertyIterator properties = node.getProperties(); properties.hasNext();) {
                    Property property = properties.nextProperty();
                    all.put(property.getName(), new Values(property));
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
            return all.entrySet();
        }
    }

    /** A property's values: as a single value, the first one. */
    static class Values implements JCRValueWrapperMod {

        /**
         * Holds one element for a single-valued property; for a multi-valued property with no
         * values it is empty and every single-value getter throws ArrayIndexOutOfBoundsException.
         */
        private final Value[] values;

        Values(Property property) throws RepositoryException {
            // isMultiple picks the accessor, since JCR rejects getValue on a multi-valued
            // property; wrapping a single value in a one-element array lets both shapes be handled
            // alike.
            this(property.isMultiple() ? property.getValues() : new Value[] {property.getValue()});
        }

        private Values(Value... values) {
            this.values = values;
        }

        public Iterator<JCRValueWrapper> iterator() {
            // Each value becomes its own one-element Values, so for "tags" the iterator yields
            // three wrappers whose getString gives jcr, host and mod; the type witness makes the
            // stream's element type JCRValueWrapper.
            return Arrays.stream(values).<JCRValueWrapper>map(Values::new).iterator();
        }

        public String getString() throws RepositoryException {
            // First value only: for "tags" this returns "jcr".
            return values[0].getString();
        }

        public InputStream getStream() throws RepositoryException {
            return values[0].getStream();
        }

        public Binary getBinary() throws RepositoryException {
            return values[0].getBinary();
        }

        public long getLong() throws RepositoryException {
            return values[0].getLong();
        }

        public double getDouble() throws RepositoryException {
            return values[0].getDouble();
        }

        public BigDecimal getDecimal() throws RepositoryException {
            return values[0].getDecimal();
        }

        public Calendar getDate() throws RepositoryException {
            return values[0].getDate();
        }

        public boolean getBoolean() throws RepositoryException {
            return values[0].getBoolean();
        }

        public int getType() {
            return values[0].getType();
        }
    }

    public static void main(String[] args) throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // Reuses the node if it already exists, so a rerun overwrites both properties instead
            // of failing.
            Node node = JcrUtils.getOrAddNode(session.getNode("/"), "modExample", "nt:unstructured");
            node.setProperty("title", "Example");
            node.setProperty("tags", new String[] {"jcr", "host", "mod"});
            session.save();

            // Besides the two properties written above, JCR also reports jcr:primaryType, so that
            // property is printed too.
            LazyPropertyIteratorMod properties = new NodeMod(node).getProperties();
            while (properties.hasNext()) {
                String name = properties.nextProperty().getName();
                // Looked up by name on the node, not taken from the iterator, which is exactly the
                // path this example exercises.
                JCRValueWrapperMod value = properties.get(name);
                StringBuilder each = new StringBuilder();
                for (JCRValueWrapper one : value) {
                    // Each value gets a leading space, so "tags" prints as "tags = jcr (values:
                    // jcr host mod)".
                    each.append(' ').append(one.getString());
                }
                System.out.println(name + " = " + value.getString() + " (values:" + each + ")");
            }
            // The callback's result is not used.
            return null;
        });
    }
}
