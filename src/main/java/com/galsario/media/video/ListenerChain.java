/*
 * Keeps an ordered list of stages, each of which builds a listener on demand. A ChainStageBase
 * first asks the stage given to its constructor for the downstream listener, then wraps it through
 * transform, so a listener is assembled from the tail inward. The list order set by append is
 * separate from those next links. find walks the list forward or backward, builds a fresh listener
 * from each stage, and returns the first one the matcher accepts, or null.
 */
package com.galsario.media.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerChain<T> {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    public interface ChainStage<T> {
        abstract class ChainStageBase<T> implements ChainStage<T> {
            private final ChainStage<T> next;

            public ChainStageBase() {
                this(null);
            }

            public ChainStageBase(ChainStage<T> next) {
                this.next = next;
            }

            @Override
            public T create() {

                // A stage with no next passes null to transform, so every transform must handle
                // null.
                final T listener = this.next != null ? this.next.create() : null;
                return transform(listener);

            }

            public abstract T transform(@Nullable T next);
        }

        T create();
    }


    public interface Matcher2<T> {
        boolean matches(T object) throws Exception;
    }

    private final LinkedList<ChainStage<T>> chain = new LinkedList<>();

    public ListenerChain<T> append(@NonNull ChainStage<T> chainNode) {
        chain.add(chainNode);
        return this;
    }

    public ChainStage<T> first() {
        // LinkedList.getFirst and getLast throw NoSuchElementException on an empty chain.
        return chain.getFirst();
    }

    public ChainStage<T> last() {
        return chain.getLast();
    }

    public ListenerChain<T> remove(@NonNull ChainStage<T> chainNode) {
        // Removes only the first equal entry, so a stage appended twice is still present once.
        chain.remove(chainNode);
        return this;
    }

    public T findFirst(@NonNull Matcher2<T> matcher) {
        return find(matcher, false);
    }

    public T find(@NonNull Matcher2<T> matcher, boolean reverse) {
        final Iterator<ChainStage<T>> itor;
        if (reverse) {
            itor = chain.descendingIterator();
        } else {
            itor = chain.iterator();
        }

        while (itor.hasNext()) {
            final ChainStage<T> chainStage = itor.next();
            try {
                // Every search calls create again, so each find builds new listeners, including
                // for stages that do not match. An exception from create or matches is logged, and
                // the search moves on to the next stage.
                final T nodeListener = chainStage.create();
                if (matcher.matches(nodeListener)) {
                    return nodeListener;
                }
            } catch (Exception e) {
                LOG.warn("failed to setup - {}", e.getMessage());
            }
        }
        return null;
    }
}
