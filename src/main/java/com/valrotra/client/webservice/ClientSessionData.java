/*
 * Keeps a client's session parameters in two disjoint maps: JSON values, which are serialized, and
 * client-only objects in a transient map. The single-value setters report whether the stored value
 * actually changed and, unless events are suppressed, tell weakly held listeners which keys
 * changed; update applies a whole map quietly and then sends one batched notification. Names set
 * as JSON parameters are also queued so getAndResetModifiedSessionParameter can drain them as
 * string values. Transient fields are null after deserialization, so accessors recreate them on
 * first use.
 */
package com.valrotra.client.webservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionData implements Serializable, IClientSessionData
{
	private static final long serialVersionUID = 5373637107349957768L;

	private final static Logger log = LoggerFactory.getLogger(ClientSessionData.class);

    /**
     * The only non-transient store, so only JSON-valued parameters survive serialization.
     */
    private Map<String, JsonElement> clientSessionParameter = Collections.synchronizedMap(new HashMap<String, JsonElement>());

    /**
     * Weak keys mean registration alone does not keep a listener alive; the value is an unused
     * placeholder.
     */
    private transient Map<IClientSessionDataListener,String> changeListener = new WeakHashMap<IClientSessionDataListener, String>();

	/**
	 * Set only inside update, so per-key events give way to one batched notification.
	 */
	private transient boolean suppressEvents = false;

	private transient Map<String, Object> clientOnlySessionParameter = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Names given to setSessionParameter since the last drain; repeats are kept until the drain
     * collapses them into map keys.
     */
    private transient List<String> changedSessionParameter = Collections.synchronizedList( new ArrayList<String> ());

    public ClientSessionData(){}

    public ClientSessionData(Map<String, JsonElement> clientSessionParameter)
    {
    	// Uses the given map directly, without copying or wrapping it.
    	this.clientSessionParameter = clientSessionParameter;
    }

    private synchronized List<String> getChangedSessionParameter(){
    	// Transient fields come back null after deserialization, hence the lazy re-creation here
    	// and in the other accessors.
    	if(changedSessionParameter==null){
    		changedSessionParameter = Collections.synchronizedList( new ArrayList<String> ());
    	};
        return changedSessionParameter;
    }

    private Map<IClientSessionDataListener,String> getChangeListener(){
    	if(changeListener==null){
    		changeListener = new WeakHashMap<IClientSessionDataListener, String>();
    	}
        return changeListener;
    }
    
    public void reset()
    {
    	// Replaces both maps and clears pending changes without notifying listeners.
    	this.clientSessionParameter = Collections.synchronizedMap(new HashMap<String, JsonElement>());
    	this.clientOnlySessionParameter = Collections.synchronizedMap(new HashMap<String, Object>());
        this.getChangedSessionParameter().clear();
    }

    public void removeSessionParameter(String name)
    {
		// Checked before removal so an event fires only when the name existed in either map.
		boolean changed = hasSessionParameter(name);
		clientSessionParameter.remove(name);
		if(clientOnlySessionParameter!=null){
			clientOnlySessionParameter.remove(name);
		}
    	if(changed && !suppressEvents){
            notifyChanged(name);
    	};
    }

    public boolean setSessionParameter(String name, JsonElement value)
    {
    	boolean changed;
    	// Holding the change-list lock keeps the check, update and queuing together relative to
    	// draining; the name is queued even when its value did not change.
    	synchronized (getChangedSessionParameter()) {
    		if(clientOnlySessionParameter!=null && clientOnlySessionParameter.containsKey(name))
    		{
    			throw new IllegalStateException(name+" already contained as client parameter");
    		}
        	changed = setSessionParameterWithoutEvent(name,value);
			if(changed && !suppressEvents){
	            notifyChanged(name);
			}
	        changedSessionParameter.add(name);
		}
        return changed;
    }

    public boolean setSessionParameter(String name, String value)
    {
    	// A null string is stored as JsonNull.
    	return setSessionParameter(name,value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
    }

    public boolean setClientParameter(String name, Object value)
    {
    	// Keeps the maps disjoint: a name already used as a JSON parameter cannot become
    	// client-only, and setSessionParameter checks the reverse.
    	if(clientSessionParameter.containsKey(name)){
			throw new IllegalStateException(name+" already contained as session parameter");
    	}
    	boolean changed = setClientParameterWithoutEvent(name,value);
		if(changed && !suppressEvents){
            notifyChanged(name);
		}
        return changed;
    }

    private void notifyChanged(String key)
    {
        Vector<String> keys = new Vector<String>();
        keys.add(key);
        notifyChanged(keys);
    }

    private boolean setSessionParameterWithoutEvent(String name, JsonElement value)
    {
    	if(clientSessionParameter == null){
    		clientSessionParameter = Collections.synchronizedMap(new HashMap<String, JsonElement>());
    	}
    	// A new name always counts as a change; an existing one only when the new value differs by
    	// equals, e.g. replacing the string a with an equal string a returns false and sends no
    	// event.
    	if(!clientSessionParameter.containsKey(name)){
    		clientSessionParameter.put(name, value == null ? JsonNull.INSTANCE : value);
    		return true;
    	}
    	JsonElement old = clientSessionParameter.get(name);
    	clientSessionParameter.put(name, value == null ? JsonNull.INSTANCE : value);
    	return !Objects.equals(old, value);
    }

    private boolean setClientParameterWithoutEvent(String name, Object value)
    {
    	if(clientOnlySessionParameter == null){
    		clientOnlySessionParameter = Collections.synchronizedMap(new HashMap<String, Object>());
    		clientOnlySessionParameter.put(name, value);
    		return true;
    	}
    	if(!clientOnlySessionParameter.containsKey(name)){
    		clientOnlySessionParameter.put(name, value);
    		return true;
    	}
    	Object old = clientOnlySessionParameter.get(name);
    	clientOnlySessionParameter.put(name, value);
    	return !Objects.equals(old, value);
    }

    public boolean hasSessionParameter(String name)
    {
		// Even a query creates any missing map.
		if(clientSessionParameter == null){
    		clientSessionParameter = Collections.synchronizedMap(new HashMap<String, JsonElement>());
		}
		if(clientOnlySessionParameter == null){
			clientOnlySessionParameter = Collections.synchronizedMap(new HashMap<String, Object>());
		}
		return clientSessionParameter.containsKey(name) || clientOnlySessionParameter.containsKey(name);
    }
    
    public Object getSessionParameter(String name, Object defaultValue)
    {
    	if(!hasSessionParameter(name))
    	{
			return defaultValue;
    	} 
		// JSON parameters come back as strings, client-only ones as the stored object.
		if(clientSessionParameter.containsKey(name))
    	{
			return getStringSessionParameter(name);
    	}
    	else if(clientOnlySessionParameter.containsKey(name))
    	{
    		return clientOnlySessionParameter.get(name);
    	}
    	return defaultValue;
    }
    
    public String getStringSessionParameter(String name)
    {
	// Missing names and JSON null give null, string primitives their raw text, and anything else
	// its JSON text, e.g. the number 5 gives 5 and an array of 1 and 2 gives [1,2].
	if (clientSessionParameter.get(name) == null)
	{
		   return null;
	}
	if (clientSessionParameter.get(name) instanceof JsonNull)
	{
		   return null;
	} 
	else if (clientSessionParameter.get(name) instanceof JsonPrimitive)
	{
	   JsonPrimitive p = (JsonPrimitive) clientSessionParameter.get(name);
	   if (p.isString()) return p.getAsString();
	}
   	return "" + clientSessionParameter.get(name);
    }

    public Map<String, JsonElement> getClientSessionData()
    {
        // A read-only view that still reflects later changes to the map.
        return Collections.unmodifiableMap(this.clientSessionParameter);
    }
    
    public Map<String, Object> getClientParameterMap()
    {
    	if(this.clientOnlySessionParameter == null){
    		this.clientOnlySessionParameter  = Collections.synchronizedMap(new HashMap<String, Object>());
    	}
        return Collections.unmodifiableMap(this.clientOnlySessionParameter);
    }

    public void addChangeListener(IClientSessionDataListener listener)
    {
        synchronized (getChangeListener())
        {
            this.getChangeListener().put(listener, "");
        }
    }

    public void removeChangeListener(IClientSessionDataListener listener) {
	log.debug("Remove change listener {}", listener);
        this.getChangeListener().remove(listener);
    }

    private void notifyChanged(Collection<String> keys)
    {
        Set<IClientSessionDataListener> s;
        synchronized (getChangeListener()) {
            // Listeners are copied under the lock and called outside it, so a callback may add or
            // remove listeners; an exception from one is logged and the rest still run.
            s = new HashSet<IClientSessionDataListener>(this.getChangeListener().keySet());
		}
        for(IClientSessionDataListener entityListener : s )
        {
            try {
            	entityListener.sessionDataChanged(keys);
            } catch (Exception e1) {
            	log.error(e1.getMessage(),e1);
			}
        }
    }

    public void update(Map<String, JsonElement> newClientSessionData) {

    	if (newClientSessionData == null){ return; }

        List<String> keys = null;

		// Each key goes through setSessionParameter, so keys are still queued for draining, and a
		// key held as a client parameter throws IllegalStateException, with suppressEvents reset
		// by the finally block.
		synchronized(this){
			suppressEvents = true;
			try {
	    	for (String key : newClientSessionData.keySet()) {
				JsonElement value = (JsonElement) newClientSessionData.get(key);
				if(this.setSessionParameter(key, value))
				{
					if(keys==null){
						keys = new ArrayList<String>();
					}
					keys.add(key);
				};
			}
			} finally {
			suppressEvents = false;
			}
		}

        // One notification with all changed keys, sent after the lock is released.
        if((keys!=null) && (!keys.isEmpty()))
        {
            notifyChanged(keys);
        }
	}

    private Map<String, String> getAndResetModifiedSessionParameter()
    {
    	Map<String, String> map;
    	synchronized (getChangedSessionParameter()) {
			map = new HashMap<String, String>();
			// Each queued name maps to its current string value, or null if it has since been
			// removed; the queue is then emptied.
			for (Object o : changedSessionParameter) {
				map.put((String) o, getStringSessionParameter((String)o));
			}
			changedSessionParameter.clear();
		}
		return map;
    }

	public void setSessionParameter(Map<String, JsonElement> sessionParameter) {
		// Replaces the whole map without events or queuing names.
		this.clientSessionParameter = sessionParameter;
	}

}
