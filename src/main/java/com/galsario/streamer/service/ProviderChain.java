/*
 * Chains ValueProviders so that each one's fallback is the value of the provider in front of it.
 * Every node's provider gets a base that calls nextValue with that provider, and the chain's own
 * base always points at the last provider. So get() asks the tail first, and each provider can
 * defer toward the head. For example, after addLast of a DeviceModelProvider and then a
 * BluetoothNameProvider, get() returns the Bluetooth name, or the model string when that name is
 * empty.
 */
package com.galsario.streamer.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import provider.Provider;

import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HEAD to TAIL processing chain
 */
public class ProviderChain extends ValueProvider {
    static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    /**
     * Ordered head to tail. Nodes are matched by identity, because ProviderNode does not override
     * equals.
     */
    LinkedList<ProviderNode> providers = new LinkedList<>();

    private final ProviderNode.NodeFactory nodeFactory = new ProviderNode.NodeFactory() {
        @Override
        public ProviderNode create(@Nullable String tag, @NonNull final ValueProvider provider) {
            final ProviderNode node = new ProviderNode();
            node.tag = tag;
            node.provider = provider;
            // Overwrites whatever base the provider had, so a provider passed in with its own base
            // loses it.
            node.provider.setBase(new Provider<String>() {
                @Override
                public String get() {
                    return nextValue(provider);
                }
            });
            return node;
        }
    };

    public ProviderChain() {
        logger.trace("");
    }

    @Override
    public synchronized void reset() {
        for (ProviderNode providerNode : providers) {
            providerNode.provider.reset();
        }
    }

    /** Makes changed settings take effect: each provider drops what it read before. */
    public void apply() {
        reset();
    }

    /**
     * Inserts right after the first node whose tag matches, and adds nothing if no tag matches.
     * The chain must already hold a node, because getLast throws NoSuchElementException on an
     * empty list.
     */
    public synchronized ProviderChain addAfter(@NonNull String tag, @Nullable String newTag, @NonNull ValueProvider provider) {
        for (ProviderNode node : providers) {
            if (tag.equals(node.tag)) {
                int i = providers.indexOf(node) + 1;
                if (i >= providers.size()) {
                    providers.add(nodeFactory.create(newTag, provider));
                } else {
                    providers.add(i, nodeFactory.create(newTag, provider));
                }
                break;
            }
        }
        // Re-pointing the chain's base at the tail covers the case where the new node was
        // appended.
        setBase(providers.getLast().provider);
        return this;
    }

    public synchronized ProviderChain addBefore(@NonNull String tag, @Nullable String newTag, @NonNull ValueProvider provider) {
        for (ProviderNode node : providers) {
            if (tag.equals(node.tag)) {
                providers.add(providers.indexOf(node), nodeFactory.create(newTag, provider));
                break;
            }
        }
        setBase(providers.getLast().provider);
        return this;
    }

    public ProviderChain addFirst(@NonNull ValueProvider provider) {
        return addFirst(null, provider);
    }

    public synchronized ProviderChain addFirst(@Nullable String tag, @NonNull ValueProvider provider) {
        // Only the very first provider becomes the chain's base here; later heads do not change
        // which provider is last.
        if (providers.isEmpty()) {
            setBase(provider);
        }
        providers.add(0, nodeFactory.create(tag, provider));
        return this;
    }

    public ProviderChain addLast(@NonNull ValueProvider provider) {
        return addLast(null, provider);
    }

    public synchronized ProviderChain addLast(@Nullable String tag, @NonNull ValueProvider provider) {
        providers.add(nodeFactory.create(tag, provider));
        setBase(provider);
        return this;
    }

    @Override
    public String get() {
        return getDefault();
    }

    /**
     * Returns the first node with that tag, or null. Nodes added without a tag can never be found
     * this way.
     */
    public synchronized ValueProvider getProvider(@NonNull String tag) {
        for (ProviderNode node : providers) {
            if (tag.equals(node.tag)) {
                return node.provider;
            }
        }
        return null;
    }

    /**
     * Walks from tail to head until it meets the referrer, then returns the value of the node just
     * before it. The head, or a provider not in the list, gets null. It runs under the chain's
     * lock, so the list cannot change during the walk.
     */
    synchronized String nextValue(Object referrer) {
        Iterator<ProviderNode> iterator = providers.descendingIterator();
        while (iterator.hasNext()) {
            ValueProvider v = iterator.next().provider;
            if (v.equals(referrer)) {
                if (iterator.hasNext()) {
                    return iterator.next().provider.get();
                }
                break;
            }
        }
        return null;
    }

    static class ProviderNode {

        public String tag;
        public ValueProvider provider;

        public interface NodeFactory {
            ProviderNode create(@Nullable String tag, @NonNull ValueProvider provider);
        }
    }
}
