/*
 * Pairs a service with the name it is registered under and the normalized form of that name from
 * Theme. The two-argument constructor fills these three fields, and callers set displayName
 * themselves.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.backend.services.AbstractService;

import config.Theme;

public class
ServiceEntry
{
    public String displayName;
    public String key;
    public AbstractService service;
    public String normalizedKey;

    public
    ServiceEntry()
    {
    }

    public
    ServiceEntry(String name, AbstractService serv)
    {
        this.key = name;
        this.service = serv;
        this.normalizedKey = Theme.normalizeKey(name);
    }
}
