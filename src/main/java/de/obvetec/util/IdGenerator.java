package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

public class IdGenerator {

	public interface IdInitializer {
		public long getLastId();
	};
	
    public interface IdValidator {
        public boolean isFree(long id);
    };
    
    private static final long MAX_INT_VALUE = (long) Integer.MAX_VALUE;
	
	/**
	 * Guarded by its own monitor. Each generator locks itself separately in getNextId.
	 */
	private static final Map<String, IdGenerator> name2gen = new HashMap<String, IdGenerator>();

    /**
     * Accesses an initialized global generator instance. If it
     * is not already initialized an IllegalStateException will be thrown.
     */
    public static IdGenerator getInstance(String name) {
    	IdGenerator instance;
    	synchronized(name2gen) {
    		instance = name2gen.get(name);
    	}
    	if (instance == null) {
            throw new IllegalStateException("An Id generator with "+name+" was not initialized.");
        } else {
            return instance;
        }
    }
    
    /**
     * Initializes a new generator instance. This instance will always be
     * available when using getInstance() with the same <tt>name</tt>. After 
     * the initialization of a generator its possible to remove it and to
     * reinitialize a new instance of the same name.
     * 
     * If there is already a generator initialized with the given <tt>name</tt>, 
     * an IllegalStateException will be thrown.
     * 
     */
	public static IdGenerator initGenerator(String name, long lastId) {
        return addNewGenerator(name, new IdGenerator(lastId));
    }

    /**
     * @see #initGenerator(String, long)
     */
    public static IdGenerator initGenerator(String name, long lastId, IdValidator validator) {
        return addNewGenerator(name, new IdGenerator(lastId, validator));
    }
    
    /**
     * @see #initGenerator(String, long)
     */
	public static IdGenerator initGenerator(String name, IdInitializer initializer) {
        // The generator, and with it the initializer, is built before the name is checked.
        // getLastId therefore runs even when the name is already taken.
        return addNewGenerator(name, new IdGenerator(initializer));
    }

    /**
     * @see #initGenerator(String, long)
     */
    public static IdGenerator initGenerator(String name, IdInitializer initializer, IdValidator validator) {
        return addNewGenerator(name, new IdGenerator(initializer, validator));
    }

    /**
     * Holds the last id handed out. The next id is one higher.
     */
    private long lastId = 0;
    private IdValidator validator = null;

    private IdGenerator(long lastId) {
        this.lastId = lastId;
    }
    
    private IdGenerator(long lastId, IdValidator validator) {
        this(lastId);
        this.validator = validator;
    }
    
	private IdGenerator(IdInitializer initializer) {
        this(initializer.getLastId());
    }
    
    private IdGenerator(IdInitializer initializer, IdValidator validator) {
        this(initializer.getLastId());
        this.validator = validator;
    }

	private static IdGenerator addNewGenerator(String name, IdGenerator newGenerator) {
		synchronized(name2gen) {
			// A name can be registered only once. To reinitialize it, removeGenerator must be
			// called first.
			if (name2gen.containsKey(name)) {
				throw new IllegalStateException("Id generator "+name+" was already initialized.");
			} else {
				name2gen.put(name, newGenerator);
				return newGenerator;
			}
		}
	}
	
	public static IdGenerator removeGenerator(String name) {
		synchronized(name2gen) {
			// Returns null for an unknown name. A removed generator still hands out ids to anyone
			// who holds a reference to it.
			return name2gen.remove(name);
		}
	}

    /**
     * Ids strictly increase, skipping any the validator rejects. For example, lastId 10 with 11
     * and 12 taken returns 13. The validator runs under this lock, and a validator that never
     * reports a free id loops forever.
     */
    public synchronized long getNextId() {
        ++lastId;
        if(validator != null) {
            while(!validator.isFree(lastId)) {
                ++lastId;
            }
        }
        return lastId;
    }
    
    public int getNextIntId() {
        long id = getNextId();
        // lastId has already advanced, so once it passes Integer.MAX_VALUE every later call throws
        // too. For example, lastId 2147483647 makes the next call fail with 2147483648.
        if (id > MAX_INT_VALUE) {
            throw new IllegalStateException("new generated Id is larger then max integer");
        }
        return (int) id;
    }

    /**
     * May move lastId backwards. Ids then repeat unless a validator rejects them.
     */
    public synchronized void setLastId(long id) {
        lastId = id;
    }
}
