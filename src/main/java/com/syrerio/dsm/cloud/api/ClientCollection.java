/*
 * Spreads S3 requests over several endpoints that share one id and password. The constructor
 * checks every endpoint up front, and getLeastUseClient builds clients lazily. Callers report each
 * outcome back through penalize or cleanRecord, which steers later choices away from failing
 * endpoints, and remove forces one endpoint's client to be rebuilt. Every method locks on the
 * collection, so the two maps are never touched concurrently.
 */
package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.log.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * The S3Clients of one "endpoint1|endpoint2|..." string with one id and password. Each endpoint's
 * client is built when it is first wanted; the client handed out is the one whose endpoint has the
 * fewest penalties, then the fewest current users.
 */
public class ClientCollection
{
   private final String              collectionKey;
   private final String              id;
   private final String              password;
   private final String[]            endpoints;
   private final Map<String, S3Client> clients   = new HashMap<String, S3Client>();
   private final Map<String, Integer>  penalties = new HashMap<String, Integer>();

   /**
    * @throws InvalidURLException when an endpoint is not a valid URI
    */
   public ClientCollection(String collectionKey, String extendedEndpoint, String id, String password)
   {
      this.collectionKey = collectionKey;
      this.id = id;
      this.password = password;
      // The pipe is escaped because split takes a regex; a trailing '|' adds no endpoint, because
      // split drops trailing empty strings.
      this.endpoints = extendedEndpoint.split("\\|");
      for (String endpoint : endpoints)
      {
         try
         {
            new URI(endpoint);
         }
         catch (URISyntaxException e)
         {
            throw new InvalidURLException("Invalid endpoint: " + endpoint, e);
         }
         // Every endpoint starts with a zero penalty, so penalties.get never returns null for a
         // configured endpoint in getLeastUseClient.
         penalties.put(endpoint, 0);
      }
   }

   /**
    * @return the client of the endpoint with the fewest penalties, then the fewest current users;
    *         null when no endpoint's client can be built
    */
   public synchronized S3Client getLeastUseClient()
   {
      final String METHOD = "getLeastUseClient";
      S3Client best = null;
      String bestEndpoint = null;
      for (String endpoint : endpoints)
      {
         S3Client client = clients.get(endpoint);
         if (client == null)
         {
            client = S3Client.buildS3Client(collectionKey, endpoint, id, password);
            if (client == null)
            {
               // A failed build is not cached, so the next call tries that endpoint again; if
               // every build fails, null is returned.
               continue;
            }
            clients.put(endpoint, client);
         }
         // Penalties are Integers, so ties are tested with equals, not ==. With penalties a=1 and
         // b=0, b wins; with both at 0 and users a=2 and b=1, b also wins. On a full tie the
         // earlier endpoint stays.
         if (best == null
             || penalties.get(endpoint) < penalties.get(bestEndpoint)
             || (penalties.get(endpoint).equals(penalties.get(bestEndpoint))
                 && client.getCurrentUserCount() < best.getCurrentUserCount()))
         {
            best = client;
            bestEndpoint = endpoint;
         }
      }
      Log.trace(this, METHOD, "Chose endpoint %s", bestEndpoint);
      return best;
   }

   /**
    * Counts a failure against the endpoint.
    */
   public synchronized void penalize(String endpoint)
   {
      penalties.merge(endpoint, 1, Integer::sum);
   }

   /**
    * Clears the endpoint's failures after a success.
    */
   public synchronized void cleanRecord(String endpoint)
   {
      penalties.put(endpoint, 0);
   }

   /**
    * Drops the endpoint's client; it is built again when next wanted.
    */
   public synchronized void remove(String endpoint)
   {
      // The penalty count is kept, so a rebuilt client inherits its endpoint's record.
      clients.remove(endpoint);
   }

   public synchronized boolean isEmpty()
   {
      return clients.isEmpty();
   }
}
