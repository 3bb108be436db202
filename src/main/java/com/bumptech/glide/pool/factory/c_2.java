package com.bumptech.glide.pool.factory;

/**
 * The state verifier a Poolable hands to FactoryPools: the pool marks the object as recycled on
 * release and as in use on acquire.
 */
public abstract class c_2 {
  abstract void b(boolean isRecycled);
}
