/*
 * Extends the JNDI realm with dynamic groups, consulted only when the base realm's own role check
 * fails. The role name fills the dynamicGroupSearch pattern to build a filter under roleBase.
 * Every member-URL value of the matching groups is collected, and each URL is rewritten against
 * the connection URL and searched. The role is granted when a returned entry's user-name attribute
 * equals the principal's name. Grants are cached per principal when caching is on, and
 * setDynamicGroupSearch must run before the dynamic path can be used.
 */
package com.zalnenex.security.jndi;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.catalina.realm.JNDIRealm;

public class ZalnenexJNDIRealm
    extends JNDIRealm
{

    /**
     * Group filter pattern in which {0} is replaced by the role name; while null, no dynamic
     * lookup is done.
     */
    private String dynamicGroupSearch = null;
    /**
     * Group attribute whose values are searched as URLs of member entries.
     */
    private String memberURL = "memberURL";
    /**
     * Attribute on user entries that is compared with the principal name.
     */
    private String userName = "uid";
    private boolean cacheEnabled = true;
    /**
     * Built only by setDynamicGroupSearch; stays null until then.
     */
    private MessageFormat dynamicGroupFormat;
    /**
     * Maps a principal name to the Set of roles already granted to it dynamically; entries are
     * added here but never removed.
     */
    private Map dynamicGroupCache = new HashMap();

    public ZalnenexJNDIRealm()
    {
    }

    public String getDynamicGroupSearch()
    {
        return dynamicGroupSearch;
    }

    public void setDynamicGroupSearch(String dynamicGroupSearch)
    {
        this.dynamicGroupSearch = dynamicGroupSearch;
        // A malformed pattern makes the MessageFormat constructor throw here, at configuration
        // time, rather than at the first role check.
        dynamicGroupFormat = new MessageFormat(dynamicGroupSearch);
    }

    public String getMemberURL()
    {
        return memberURL;
    }

    public void setMemberURL(String newURL)
    {
        memberURL = newURL;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String newName)
    {
        userName = newName;
    }

    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean b)
    {
        cacheEnabled = b;
    }

    protected DirContext open()
        throws NamingException
    {
        return super.open();
    }

    protected void close(DirContext context)
    {
        super.close(context);
    }

    // Synchronized as the base realm's authenticate is: the cache and the directory context are
    // shared by all request threads.
    public synchronized boolean hasRole(Principal principal, String role)
    {
        // Static roles from the base realm decide first.
        if (super.hasRole(principal, role))
            return true;
        if (principal == null)
            return false;
        try
        {
            DirContext context = open();
            // Without the pattern, role base and role attribute name all configured, there is no
            // dynamic lookup.
            if (dynamicGroupSearch == null || roleBase == null || roleName == null)
                return false;
            String principalName = principal.getName();
            // Only granted roles are cached, so a miss here still goes to the directory.
            Set roleSet = (Set)dynamicGroupCache.get(principalName);
            if (roleSet != null && roleSet.contains(role))
                return true;
            if (containerLog.isTraceEnabled())
                containerLog.trace("  searching for dynamic groups: " + dynamicGroupSearch);
            // Example: pattern "(&(objectClass=groupOfURLs)(cn={0}))" with role "admin" gives
            // "(&(objectClass=groupOfURLs)(cn=admin))".
            String filter = dynamicGroupFormat.format(new String[] {
                role
            });
            SearchControls controls = new SearchControls();
            // The scope follows the roleSubtree setting.
            if (roleSubtree)
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            else
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[] {
                memberURL
            });
            NamingEnumeration groupEnum = context.search(roleBase, filter, controls);
            if (groupEnum == null)
                return false;
            // Groups may hold several URL values; all of them are gathered before any user search.
            List urlList = new ArrayList();
            while (groupEnum.hasMore())
                addAttributeValuesToList(((SearchResult)groupEnum.next()).getAttributes(), memberURL, urlList);
            groupEnum.close();
            // Fresh controls for the user searches, scoped by userSubtree and returning only the
            // user-name attribute.
            controls = new SearchControls();
            if (userSubtree)
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            else
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[] {
                userName
            });
            urlLoop:
            for (Iterator urlIter = urlList.iterator(); urlIter.hasNext();)
            {
                String urlStr = (String)urlIter.next();
                if (containerLog.isTraceEnabled())
                    containerLog.trace("  searching dynamic group url: " + urlStr);
                NamingEnumeration userEnum = context.search(makeURLAbsolute(urlStr), null, controls);
                do
                {
                    // When a URL's results run out without a match, its enumeration is closed and
                    // the next URL is tried.
                    if (!userEnum.hasMoreElements())
                    {
                        userEnum.close();
                        continue urlLoop;
                    }
                    SearchResult result = (SearchResult)userEnum.nextElement();
                    // An entry that lacks the user-name attribute is no match.
                    if (result.getAttributes().get(userName) == null)
                        continue;
                    // Only the attribute's first value is compared, and the comparison is
                    // case-sensitive.
                    String matchStr = (String)result.getAttributes().get(userName).get();
                    if (!matchStr.equals(principalName))
                        continue;
                    // The set is created lazily and shared through the map.
                    if (cacheEnabled)
                    {
                        if (roleSet == null)
                        {
                            roleSet = new HashSet();
                            dynamicGroupCache.put(principalName, roleSet);
                        }
                        roleSet.add(role);
                    }
                    // The first matching entry ends the search over all URLs.
                    return true;
                } while (true);
            }

        }
        catch (NamingException e)
        {
            containerLog.error(sm.getString("jndiRealm.exception"), e);
            if (context != null)
                close(context);
        }
        // Reached when no URL yields a match or after a directory error.
        return false;
    }

    /**
     * Appends every value of attribute id to valuesList; a null attribute set or a missing
     * attribute adds nothing.
     */
    private void addAttributeValuesToList(Attributes attrs, String id, List valuesList)
        throws NamingException
    {
        if (attrs == null)
            return;
        Attribute attr = attrs.get(id);
        if (attr == null)
            return;
        NamingEnumeration e = attr.getAll();
        while (e.hasMore())
            valuesList.add(e.next());
    }

    // drops the 7-character scheme prefix (e.g. "ldap://") and prepends the configured connection URL
    protected String makeURLAbsolute(String urlStr)
    {
        return connectionURL + urlStr.substring(7);
    }
}
