/*
 * Keeps a pending-task count and a shutdown flag in one AtomicLong, the flag in the high 32 bits
 * and the count in the low 32, so compare-and-set loops read and change both together. increment
 * and decrement adjust the count, and shutdown sets the flag. Whichever of decrement or shutdown
 * leaves the state at flag set and count zero runs the completion callback, then wakes threads
 * blocked in awaitCompletion on this object's monitor.
 */
package com.ixdaro.tech.concurrency.internal;


import java.util.concurrent.atomic.AtomicLong;

public class Latch implements ILatch {

	/**
	 * State of the latch, updated using compare and set operations.
	 */
	final AtomicLong state;

	/**
	 * Completion to call when not waiting more.
	 */
	ICompletion completion;

	public Latch() {
		// Starts not shut down, with nothing pending.
		this.state = new AtomicLong(pack(0, 0));
	}

	@Override
	public int getPending() {
		final long state = this.state.get();
		return low(state);
	}

	@Override
	public boolean isShutdown() {
		final long state = this.state.get();
		return 0 != high(state);
	}

	@Override
	public boolean isCompleted() {
		final long state = this.state.get();
		return 0 != high(state) && 0 == low(state);
	}

	@Override
	public int increment() {
		long state;
		int terminated;
		int pending;
		long newState;

		do {
			state = this.state.get();
			terminated = high(state);
			pending = low(state);

			// After shutdown the count can only fall, so the count can reach zero only once once
			// the flag is set.
			if (terminated != 0) {
				throw new IllegalStateException("It is forbidden to increment a terminated latch.");
			}

			newState = pack(terminated, pending + 1);
		} while (!this.state.compareAndSet(state, newState));

		return pending + 1;
	}

	@Override
	public int decrement() throws IllegalStateException {
		long state;
		int terminated;
		int pending;
		int newPending;
		long newState;

		do {
			state = this.state.get();
			terminated = high(state);
			pending = low(state);

			if (pending <= 0) {
				throw new IllegalStateException("It is forbidden to decrement a latch below zero.");
			}

			newPending = pending - 1;
			newState = pack(terminated, newPending);
		} while (!this.state.compareAndSet(state, newState));

		// Only the thread whose compare-and-set took the count from 1 to 0 after shutdown gets
		// here, so the callback runs in that thread before any waiter wakes.
		if (terminated != 0 && newPending == 0) {
			if (this.completion != null) {
				this.completion.onCompletion();
			}
			synchronized (this) {
				this.notifyAll();
			}
		}

		return newPending;
	}

	@Override
	public void awaitCompletion() {
		long state = this.state.get();
		int term = high(state);
		int pending = low(state);

		// The fast path skips locking when already completed; the state is read again under the
		// lock because a notifyAll sent before the lock is taken would otherwise be missed.
		if (term == 0 || pending > 0) {
			synchronized (this) {
				state = this.state.get();
				term = high(state);
				pending = low(state);

				try {
					while (term == 0 || pending > 0) {
						this.wait();
						state = this.state.get();
						term = high(state);
						pending = low(state);
					}
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

	}

	@Override
	public void setCompletion(final ICompletion completion) {
		this.completion = completion;
	}

	@Override
	public void shutdown() throws IllegalStateException {
		long state;
		int terminated;
		int pending;
		long newState;

		do {
			state = this.state.get();
			terminated = high(state);
			pending = low(state);
			// A second shutdown clears the callback before throwing, so a later decrement reaching
			// zero runs no callback.
			if (terminated != 0) {
				this.completion = null;
				throw new IllegalStateException("It is forbidden to shutdown a terminated latch.");
			}

			// The pending count is carried over unchanged; only the flag is set.
			newState = pack(1, pending);

		} while (!this.state.compareAndSet(state, newState));

		if (pending == 0) {
			if (this.completion != null) {
				this.completion.onCompletion();
			}

			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	@Override
	public String toString() {
		return "pending=" + this.getPending() + ", shutdown=" + this.isShutdown() + ", isCompleted=" + this.isCompleted();
	}

	static final int high(final long l) {
		return (int) (l >>> 32);
	}

	static final int low(final long l) {
		return (int) (l & 0xFFFFFFFFL);
	}

	static final long pack(final int high, final int low) {
		// Masking the low int stops sign extension: pack(1, -1) gives 0x00000001FFFFFFFF, while an
		// unmasked -1 would fill the high half with ones and read back as high -1.
		return ((long) high << 32) | ((long) low & 0xFFFFFFFFL);
	}

}
