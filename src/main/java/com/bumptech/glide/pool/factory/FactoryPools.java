/*
 * Wraps an androidx Pools.Pool so that acquire falls back to a Factory when the wrapped pool is
 * empty, and release runs a Resetter before handing the object back. Objects that implement
 * Poolable get their StateVerifier recycled flag cleared on acquire and set on release. threadSafe
 * pools use a no-op resetter, while threadSafeList pools hand out ArrayLists that are cleared on
 * release.
 */
package com.bumptech.glide.pool.factory;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools
{
  /**
   * A single shared no-op instance; emptyResetter's unchecked cast works for any T because reset
   * ignores its argument.
   */
  private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>()
  {
    @Override
    public void reset(Object object) {}
  };
  
  private static <T> Resetter<T> emptyResetter()
  {
    return (Resetter<T>) EMPTY_RESETTER;
  }
  
  public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory)
  {
    // SynchronizedPool locks each acquire and release, so the wrapper can be shared across
    // threads; size caps how many released objects are kept.
    return build(new Pools.SynchronizedPool<T>(size), factory);
  }
  
  public static <T> Pools.Pool<List<T>> threadSafeList()
  {
    // By default up to 20 released lists are kept for reuse.
    return threadSafeList(20);
  }
  
  public static <T> Pools.Pool<List<T>> threadSafeList(int size)
  {
    return build(new Pools.SynchronizedPool<List<T>>(size), new Factory<List<T>>()
    {
      @Override
      public List<T> create()
      {
        return new ArrayList<T>();
      }
    }, new Resetter<List<T>>()
    {
      @Override
      public void reset(List<T> list)
      {
        // Clearing on release means the next acquirer always gets an empty list.
        list.clear();
      }
    });
  }
  
  private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory)
  {
    return build(pool, factory, FactoryPools.<T>emptyResetter());
  }
  
  private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter)
  {
    return new FactoryPool<T>(pool, factory, resetter);
  }
  
  public static abstract interface Factory<T>
  {
    public abstract T create();
  }
  
  public static abstract interface Poolable
  {
    public abstract StateVerifier getStateVerifier();
  }
  
  public static abstract interface Resetter<T>
  {
    public abstract void reset(T object);
  }
  
  private static final class FactoryPool<T>
    implements Pools.Pool<T>
  {
    private final FactoryPools.Factory<T> factory;
    private final Pools.Pool<T> pool;
    private final FactoryPools.Resetter<T> resetter;
    
    FactoryPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter)
    {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }
    
    public T acquire()
    {
      // The wrapped pool returns null when it holds nothing, which triggers creation below.
      Object instance = this.pool.acquire();
      if (instance == null)
      {
        instance = this.factory.create();
        if (Log.isLoggable("FactoryPools", 2)) {
          Log.v("FactoryPools", "Created new " + instance.getClass());
        }
      }
      // The flag is cleared whether the instance was reused or newly created.
      if ((instance instanceof FactoryPools.Poolable)) {
        ((FactoryPools.Poolable)instance).getStateVerifier().setRecycled(false);
      }
      return (T)instance;
    }
    
    public boolean release(T instance)
    {
      // The flag is set even when the pool is full and release returns false.
      if ((instance instanceof FactoryPools.Poolable)) {
        ((FactoryPools.Poolable)instance).getStateVerifier().setRecycled(true);
      }
      // The resetter runs before the pool decides whether to keep the object, so it runs even for
      // instances that get dropped.
      this.resetter.reset(instance);
      return this.pool.release(instance);
    }
  }
}
