/* Stand-in for libc++_shared, which the engine stand-in needs none of. */
