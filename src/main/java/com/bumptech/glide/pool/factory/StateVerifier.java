/*
 * Lets an object pool flag an instance as recycled or in use. Subclasses hold the flag.
 */
package com.bumptech.glide.pool.factory;

/**
 * The state verifier a Poolable hands to FactoryPools: the pool marks the object as recycled on
 * release and as in use on acquire.
 */
public abstract class StateVerifier {
  abstract void setRecycled(boolean isRecycled);
}
