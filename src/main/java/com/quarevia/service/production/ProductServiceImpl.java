/*
 * Builds a product catalog from remote XML feeds, keeps it as a JSON file in the installer
 * directory, and answers product queries against it. updateCatalog calls parseProducts on the main
 * feed; each closed product element makes parseDescription fetch that product's own XML, and a
 * description whose root is a catalog element re-enters parseProducts with the same target
 * catalog. When the main feed reports a root version equal to that of the catalog already held,
 * parsing stops with false and nothing is replaced; otherwise the beta feed is merged in, and the
 * new catalog replaces the field and is saved. loadCatalog reads the saved file first and then
 * always attempts that update. The lookup getters work on the catalog field and cache three title
 * lookups until the next update.
 */
package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.model.ProductCatalog;
import com.quarevia.service.ProductService;
import com.quarevia.util.ServiceException;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The catalog field and the cached product lookups below are shared by every method; updateCatalog
 * is the only place here that replaces the catalog with a freshly parsed one.
 */
public class ProductServiceImpl implements ProductService {

   private static final Logger LOG = LogManager.getLogger(ProductService.class.getName());

   /**
    * Stamped on each new catalog in updateCatalog and compared in loadCatalog with the
    * formatVersion read from the saved file; a feed's formatVersion element, when present,
    * overwrites the stamp during parsing.
    */
   private static final String FORMAT_VERSION = "43";   // If an old catalog file is read, a new one is automatically loaded

   // Only supported when PLAY is installed
   private static final int[] LEGACY_PRODUCTS = {
            30,
            40,
            50,
            38,
            39,
            48,
            34,
            35,
            41,
            55,
            56,
            57,

           2050,
           2051,
           2052,
           2053,
           2054,
           2055,

           5035,
           5051,
           5056,
           5039,
           5058,
           5060,
           5050
   };

   /**
    * Matched in isProductSupported whatever the install flag is, and also counted as legacy by
    * isProductLegacy.
    */
   private static final int[] EOL_PRODUCTS = { // Discontinued products that should not be shown
      3015,
      3017,
      3019,
      3021
   };

   /**
    * Stays null until loadCatalog adopts a saved file or updateCatalog parses a newer feed; the
    * query methods read it directly.
    */
   private ProductCatalog catalog = null;
   /**
    * These caches point into the current catalog, so updateCatalog clears them before building a
    * replacement.
    */
   private Product play = null;
   private Product opus = null;
   private Product ic = null;
   private Product support = null;

   @Override
   public int[] getAllProductIds() {
      // Indexes of this array line up with productGuids, which getProductGuidForId relies on.
      return productIds;
   }

   @Override
   public String getProductGuidForId(int id) {
      // Linear scan where the first equal id wins; when nothing matches, or the scan throws, the
      // result is null.
      try {
         for (int i = 0; i < productIds.length; i++)
            if (productIds[i] == id)
               return productGuids[i];
      } catch (Exception e) {
      }
      return null;
   }

   @Override
   public void updateCatalog() throws ServiceException {
      // Cleared even when the update finds nothing new; the getters then simply look the same
      // titles up again.
      play = null;
      opus = null;
      ic = null;
      support = null;
      LOG.info("Updating catalog");

      // The replacement is built apart from the field, so a ServiceException from either feed
      // leaves the previous catalog in use.
      ProductCatalog newCatalog = new ProductCatalog();
      newCatalog.setFormatVersion(FORMAT_VERSION);

      // False means the main feed's root version equals the version of the catalog already held,
      // so the beta feed is skipped and nothing is saved.
      if (parseProducts(Config.mainXML, newCatalog, false)) {
         LOG.info("Updating beta catalog");
         // Its result is ignored, so beta products added before an early stop stay in the new
         // catalog; each one is flagged beta by parseProducts.
         parseProducts(Config.betaXML, newCatalog, true);
         newCatalog.fixLocations();
         catalog = newCatalog;
         // saveCatalog writes the catalog field, so it must run after the assignment above.
         saveCatalog();
      } else {
         LOG.info("Catalog up-to-date");
      }
   }

   @Override
   public void loadCatalog() throws ServiceException {
      try {
         // Must match the file name used in saveCatalog.
         File file = new File(Services.osService.getInstallerDir(), "IC Catalog.txt");
         if (file.exists()) {
            ProductCatalog cachedCatalog = new ObjectMapper().readValue(new FileInputStream(file), ProductCatalog.class);
            if (FORMAT_VERSION.equals(cachedCatalog.getFormatVersion()))  // Dont read old format files
               catalog = cachedCatalog;
            cachedCatalog.fixLocations();
         }
      } catch (JsonMappingException x) {
         LOG.error("", x);
      } catch (IOException x) {
         LOG.error("", x);
      }
      try {
         // Always attempted after the cached read: if the feed's root version equals the cached
         // catalog's version, parsing returns false and the cached catalog is kept as is.
         updateCatalog();
         // Runs on whichever catalog ended up in the field, cached or freshly parsed.
         catalog.resetLocations();
      } catch (ServiceException x) {
         // Feed errors reach the caller; any other exception from the update is logged and
         // swallowed.
         throw x;
      } catch (Exception e) {
         LOG.error("", e);
      }
   }

   @Override
   public void saveCatalog() {
      try {
         File file = new File(Services.osService.getInstallerDir(), "IC Catalog.txt");
         file.mkdirs();
         if (file.exists())
            file.delete();
         ObjectMapper mapper = new ObjectMapper();
         // Serialises the whole catalog as JSON; write failures are only logged, so callers are
         // not told that a save failed.
         mapper.writeValue(file, catalog);
      } catch (JsonGenerationException x) {
         LOG.error("", x);
      } catch (IOException x) {
         LOG.error("", x);
      }
   }

   @Override
   public ProductCatalog getCatalog() {
      return catalog;
   }

   @Override
   public List<Product> getAllProducts() {
      // Returns a new list, so callers can change it without touching the catalog's own
      // collection; the Product objects themselves are shared.
      List<Product> result = new ArrayList<>();
      catalog.getProducts().forEach(p -> result.add(p));
      return result;
   }

   @Override
   public Product getPlay() {
      // A null result is not cached, so a title missing from the catalog is searched for again on
      // every call.
      if (play == null)
         play = findProductByTitle("PLAYUpgrade");
      return play;
   }

   @Override
   public Product getOpus() {
      // Same lazy lookup as getPlay, cleared by updateCatalog.
      if (opus == null)
         opus = findProductByTitle("OPUS");
      return opus;
   }

   @Override
   public Product getIC() {
      // Same lazy lookup as getPlay, cleared by updateCatalog.
      if (ic == null)
         ic = findProductByTitle("EW Installation Center");
      return ic;
   }

   @Override
   public Product findProductById(String id) {
      return catalog.findById(id);
   }

   @Override
   public Product findProductByTitle(String title) {
      return catalog.findByTitle(title);
   }

   /**
    * True as soon as any product accepts the guid through matchesGuid; an empty catalog gives
    * false.
    */
   private boolean isValidProductGuid(ProductCatalog catalog, String productGuid) {
      for (Product p : catalog.getProducts())
         if (p.matchesGuid(productGuid))
            return true;
      return false;
   }

   @Override
   public boolean isValidProductGuid(String productGuid) {
      // Checks against the catalog field as it stands at call time.
      return isValidProductGuid(getCatalog(), productGuid);
   }

   @Override
   public boolean isProductSupported(Product product, boolean isPlayInstalled) {
      // Products without an id are always treated as supported.
      if (product.getId() == null)
         return true;

      // Ids are compared as decimal strings: id "2050" gives false when the flag is false, while
      // with the flag true it passes on to the discontinued check and returns true.
      for (int productId : LEGACY_PRODUCTS) {
         if (product.getId().equals(String.valueOf(productId)) && !isPlayInstalled)
            return false;
      }
      for (int productId : EOL_PRODUCTS) {
         if (product.getId().equals(String.valueOf(productId)))
            return false;
      }
      return true;
   }

   /**
    * Called by parseProducts for every product; a non-numeric id makes parseInt throw
    * NumberFormatException, which parseProducts does not catch.
    */
   boolean isProductLegacy(Product product) {
      if (product.getId() == null)
         return false;
      int id = Integer.parseInt(product.getId());

      for (int productId : LEGACY_PRODUCTS) {
         if (id == productId)
            return true;
      }
      for (int productId : EOL_PRODUCTS) {
         if (id == productId)
            return true;
      }
      // The half-open range counts 2000 through 2048 as legacy, so 2010 gives true and 2049 gives
      // false; 2050 to 2055 are caught by the legacy list instead.
      if (id >= 2000 && id < 2049)
         return true;
      else
         return false;
   }

   /**
    * Streams one catalog feed into the given catalog. Returns true when the whole document was
    * read and false on an early stop (root version already loaded, or a nested description
    * stopped); network and XML errors become a ServiceException carrying the URL.
    */
   boolean parseProducts(String urlString, ProductCatalog catalog, boolean beta) throws ServiceException {
      XMLStreamReader reader = null;
      InputStream inputStream = null;
      try {
         URL url = new URL(urlString);
         URLConnection connection = url.openConnection();
         // Caching is disabled so each update fetches the feed afresh, and the User-Agent comes
         // from Config.
         connection.setUseCaches(false);
         connection.setDefaultUseCaches(false);
         connection.setRequestProperty("User-Agent", Config.getUserAgent());

         inputStream = connection.getInputStream();
         XMLInputFactory factory = XMLInputFactory.newInstance();
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);  // catalog comes from the network
         factory.setProperty(XMLInputFactory.IS_COALESCING, true);  // an element's text in one event
         reader = factory.createXMLStreamReader(inputStream);
         // Starts with a placeholder product so end tags seen before the first product element
         // still have an object to write to.
         Product product = new Product();
         String xmlRootLink = "";
         String xmlFileName = "";
         String text = null;
         String version = "";
         String type = "";

         while (reader.hasNext())
            switch (reader.next()) {
               case XMLStreamConstants.START_ELEMENT:
                  switch (reader.getLocalName()) {
                     case "product":
                        product = new Product();
                        product.setBeta(beta);
                        break;
                  }
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  switch (reader.getLocalName()) {
                     case "product":
                        // Products in a catalog whose type is bundle are marked as children.
                        if ("bundle".equals(catalog.getType()))
                           product.setChild(true);
                        // The description URL joins the most recent xmlRootLink and xmlFile
                        // values, so those elements must close before the product does; "base/"
                        // and "item" give "base/item.xml".
                        if (!parseDescription(product, catalog, xmlRootLink + xmlFileName + ".xml"))
                           return false;
                        // Set only after the id element inside this product has been read.
                        product.setLegacy(isProductLegacy(product));
                        // A missing id is reported only for non-bundle catalogs that have no root
                        // version yet.
                        if (product.getId() == null && !"bundle".equals(catalog.getType()) && catalog.getVersion() == null)
                           LOG.error("Product id == null for " + product.getTitle());
                        break;
                     case "type":
                        // The root version check runs on both type and version end tags, so it
                        // fires at whichever of the two closes second; version "12" followed by
                        // type "root" triggers it here.
                        type = text;
                        if ("root".equals(type) && !version.isEmpty()) {
                           // Compares with the catalog already held in the field, not the one
                           // being built; a match aborts the whole update.
                           if (this.catalog != null && this.catalog.getVersion().equals(version))  // Already loaded
                              return false;
                           catalog.setVersion(version);
                        }
                        break;
                     case "branding":
                        catalog.setBranding(text);
                        break;
                     case "version":
                        version = text;
                        if ("root".equals(type) && !version.isEmpty()) {
                           if (this.catalog != null && this.catalog.getVersion().equals(version))  // Already loaded
                              return false;
                           catalog.setVersion(version);
                        }
                        break;
                     case "id":
                        product.setId(text);
                        break;
                     case "install":
                        product.setInstallationSource(text);
                        break;
                     case "guid":
                        // A comma-separated list is split and trimmed, so "A, B" adds "A" and "B".
                        StringTokenizer t = new StringTokenizer(text, ",");
                        while (t.hasMoreTokens())
                           product.getGuids().add(t.nextToken().trim());
                        break;
                     case "formatVersion":
                        catalog.setFormatVersion(text);
                        break;
                     case "xmlFile":
                        xmlFileName = text;
                        break;
                     case "xmlRootLink":
                        xmlRootLink = text;
                        break;
                     case "buyLink":
                        product.setBuyLink(text);
                        break;
                     case "name":
                        product.setTitle(text);
                        // The name doubles as the default directory name until a description's
                        // directory element overrides it.
                        product.setProductDirName(text);
                        break;
                     case "icon":
                        product.setIcon(text);
                        break;
                     case "chunkName":
                        product.setChunkName(text);
                        break;
                     // Known structural tags are skipped; any other tag is logged and parsing
                     // continues.
                     case "catalog": // Do nothing
                     case "products": // Do nothing
                     case "oldChunkName": // Do nothing
                        break;
                     default:
                        LOG.error(String.format("Not handled end tag: %s", reader.getLocalName()));
                  }
                  break;
               case XMLStreamConstants.CHARACTERS:
                  text = reader.getText();
                  break;
            }
         // Reached only when the whole document has been consumed without an early stop.
         return true;
      } catch (IOException | XMLStreamException ex) {
         // The message is translated and ends with the URL that failed.
         throw new ServiceException(Translater.get("server.problem", ex.getMessage()) + " " + urlString);
      } finally {
         // The stream closes before the reader, and close failures are only logged so they cannot
         // hide the result or exception.
         try {
            if (inputStream != null) {
               inputStream.close();
            }
            if (reader != null) {
               reader.close();
            }
         } catch (XMLStreamException | IOException ex) {
            LOG.error("Could not read " + urlString, ex);
         }
      }
   }

   /**
    * Fetches one product's description and fills the product from it. Contents are cleared first
    * so a repeated parse does not duplicate files; the result is false only when a nested catalog
    * parse stops early.
    */
   boolean parseDescription(Product product, ProductCatalog catalog, String urlString) throws ServiceException {
      product.getContents().clear();
      XMLStreamReader reader = null;
      InputStream inputStream = null;
      try {
         URL url = new URL(urlString);
         URLConnection connection = url.openConnection();
         connection.setUseCaches(false);
         connection.setDefaultUseCaches(false);
         connection.setRequestProperty("User-Agent", Config.getUserAgent());

         inputStream = connection.getInputStream();
         XMLInputFactory factory = XMLInputFactory.newInstance();
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);  // description comes from the network
         factory.setProperty(XMLInputFactory.IS_COALESCING, true);  // an element's text in one event
         reader = factory.createXMLStreamReader(inputStream);
         String path = "";
         String version = "";
         String link = "";
         String size = "";
         String name = "";
         String mac = "";
         String win64 = "";
         String text = "";
         String platform = null;
         // Defaults that apply to a file element without those attributes; they are restored after
         // each file.
         String type = "zip";
         String content = null;
         String exclude = "";
         boolean isCatalog = false;

         while (reader.hasNext())
            switch (reader.next()) {
               case XMLStreamConstants.START_ELEMENT:
                  switch (reader.getLocalName()) {
                     // A description that is itself a catalog is fetched again and parsed as
                     // products into the same catalog, never as beta, and the current product is
                     // not added.
                     case "catalog":
                        isCatalog = true;
                        if (!parseProducts(urlString, catalog, false))
                           return false;
                        return true;
                     case "file":
                        // Attributes are captured at the start tag so they are in effect when the
                        // matching file end tag is handled.
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                           String attrName = reader.getAttributeLocalName(i);
                           switch (attrName) {
                              case "type":
                                 type = reader.getAttributeValue(i);
                                 break;
                              case "content":
                                 content = reader.getAttributeValue(i);
                                 break;
                              case "platform":
                                 platform = reader.getAttributeValue(i);
                                 break;
                              case "exclude":
                                 exclude = reader.getAttributeValue(i);
                                 break;
                           }
                        }
                        break;
                  }
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  switch (reader.getLocalName()) {
                     case "path":
                        path = text;
                        break;
                     case "version":
                        version = text;
                        break;
                     case "name":
                        name = text;
                        break;
                     case "url":
                        link = text;
                        break;
                     case "size":
                        size = text;
                        break;
                     case "handler":
                        product.setHandler(text);
                        break;
                     case "directory":
                        product.setProductDirName(text.replace("/", File.separator));
                        break;
                     case "dependencies":
                        product.addDependency(text);
                        break;
                     case "mac":
                        mac = text;
                        break;
                     case "win64":
                        win64 = text;
                        break;
                     case "samples":
                        // Uses the latest path and version elements, so both must close before the
                        // samples element does; slashes become the local separator.
                        product.setSampleDirName(path.replace("/", File.separator));
                        product.setSamplesVersion(version);
                        break;
                     case "instruments":
                        // Same rule as samples: path and version must precede the closing
                        // instruments tag.
                        product.setInstrumentDirName(path.replace("/", File.separator));
                        product.setInstrumentsVersion(version);
                        break;
                     case "product":
                        product.setVersion(version);
                        break;
                     case "file":
                        // A file without a platform attribute is always kept; otherwise a
                        // substring match decides, so "mac,win64" is kept when the running
                        // platform is "win64".
                        if (platform == null || platform.contains(Config.getPlatform()))
                           addContent(product, link, size, type, content, exclude);
                        // Reset so the next file element starts from the defaults instead of
                        // inheriting these values.
                        type = "zip";
                        content = null;
                        platform = null;
                        break;
                     case "installer":
                        // Picks the mac or win64 text read earlier according to the running OS;
                        // the same choice applies to executable.
                        product.setInstaller(Config.isMac() ? mac : win64);
                        break;
                     case "executable":
                        product.setExecutable(Config.isMac() ? mac : win64);
                        break;
                     case "releaseNotes":
                        product.setReleaseNotesLink(link);
                        break;
                     case "ewb":
                        product.setShortcut(text);
                        break;
                  }
                  // Cleared after every end tag, so an element without text yields an empty string
                  // rather than earlier text.
                  text = "";
                  break;
               case XMLStreamConstants.CHARACTERS:
                  text = reader.getText();
                  break;
               case XMLStreamConstants.ATTRIBUTE:
                  text = reader.getText();
                  break;
            }
         // Only a real product description is added, and totals are recomputed from the contents
         // collected above.
         if (!isCatalog)
            catalog.add(product);
         product.updateTotalSize();
      } catch (IOException | XMLStreamException ex) {
         LOG.error("Could not load product description: " + urlString, ex);
         // The original exception is only logged; callers receive a translated message that names
         // the URL.
         throw new ServiceException(Translater.get("server.product-catatlog") + "\nError in\n" + urlString);
      } finally {
         try {
            if (inputStream != null) {
               inputStream.close();
            }
            if (reader != null) {
               reader.close();
            }
         } catch (XMLStreamException | IOException ex) {
            LOG.error("Could not load product description: " + urlString, ex);
         }
      }
      return true;
   }

   private void addContent(Product product, String link, String size, String type, String content, String exclude) {
      // The title is the text after the last slash, so "a/b/c.zip" gives "c.zip"; a link with no
      // slash is used whole because lastIndexOf returns -1.
      String name = link.substring(link.lastIndexOf("/") + 1);
      Content c = new Content();
      c.setTitle(name);
      c.setUrl(link);
      c.setLength(Utils.parseLong(size));
      c.setType(type);
      c.setContent(content);
      c.setExclude(exclude);
      product.getContents().add(c);
   }

   // productGuids[i] belongs to productIds[i]
   private static final String[] productGuids =   {
    "E6F54EF9-3866-C8AA-B6F3-0F0816AF213E",
    "E72BB040-19B5-BB2D-CA3C-838DAAECAAB2",
    "3B7C9D8C-B0FC-5CD2-A544-E92A744B7701",
    "70EEAE2F-22A3-BEC2-D59F-4A264162079B",
    "3B390E46-5C26-A9D5-DB28-912637420EF6",
    "28F7D878-8195-FBC3-CF85-BD4FCD8685CC",
    "868559CE-472B-C227-FB80-9DEC07F9999C",
    "AF425DF3-8DD3-CB24-23A4-0F749E0C71D4",
    "72ED3C12-4E1D-6185-04F5-0C16E8447B44",
    "C1662924-412A-F39A-8635-5A7732B88FE8",
    "6E5E2018-D722-B179-B013-99F0F1650931",
    "09C20E83-D9C8-2E26-3C7C-FABCB9F29163",
    "69467AFC-5EF8-3571-B4DC-AA3C19BD6C09",
    "0F15BA9C-E147-68E2-E378-ED0A48F12C03",
    "407D90C1-51B8-818D-6F81-6405FB303133",
    "2A36B076-C1C0-E6B4-117C-91B31090F3C3",
    "11347C4F-03AE-5FB4-A03E-7903F2B36BBA",
    "55283DA4-8423-311D-F92E-0F28EE91DA05",
    "54DC4E22-7643-1120-EC2A-7DEFD2EF7C66",
    "BF300050-AA66-2C16-DACD-3C7D02084C35",
    "0B52F285-3321-9DE1-431D-8001166FE313",
    "FFBA09D1-AEAC-D79F-6140-C2BC310731EC",
    "723FFB8E-0365-B9DE-B26E-4601A91F8CD7",
    "372491B9-2A70-BDD1-161C-C6EAB28A0014",
    "C0B371E8-DA9A-7CAB-BA60-F4E80C5E09C8",
    "6341603C-6727-A1A7-D04A-A1CCD48D1A4F",
    "892EDA81-3518-1234-97F3-6401A9BCD93D",
    "A6AE4897-8E2C-5DEE-71CF-AAE6175B4653",
    "7FDE91E4-B512-115F-899A-C7E28BAE6EDB",
    "B71E85BC-B2F0-2F4C-00C2-966DA024DAF3",
    "051D40C1-3191-95AE-DEB9-9D55351B6B87",
    "69DF7D3A-92EE-B0FA-3984-65D961CCD7AA",
    "77F10E48-8983-C1A1-BB8E-A1B9B84974A8",
    "18FB1600-6BBD-5608-FD7C-651A7723288E",
    "7E34F8B3-187A-930B-180F-47B5C6CA44D0",
    "6823F0B7-FE57-6BDA-902F-662ADBD9C0F3",
    "4DA7C16C-93A4-D995-9BC9-575CA4A84498",
    "C014847E-1697-503B-6688-828F30928FE1",
    "79F045B1-DCE3-B0C9-1F03-1307500B92B8",
    "2480C010-BEE9-138C-5E5C-FDEA44A329DF",
    "CA5CBD8D-4978-B10E-6F7B-FE86BE3F0B20",
    "B40CB4AC-0248-8F97-7948-9AC1FBFBEC06",
    "8B06AB38-19BD-2E48-1A32-E8E385644723",
    "3351EF29-C91C-5FA4-CB89-703A779EFB4A",
    "01C5EC33-B790-F711-0411-3D9D3F821B2C",
    "CBC1AE8B-81A1-769A-3398-0DA1E99AF50E",
    "05EFAA08-3796-B385-A791-017342C8CFC1",
    "EE738216-2FCB-045C-CEDE-1DD3AF0EA273",
    "DF42FA96-19C9-681F-596A-01681B1D49B3",
    "13DD6B8F-B69B-4DDC-968C-029FF6274B1D",
    "AEFD2B62-1CE4-BCE3-4750-561832789556",
    "F4922E1C-3BD1-A0DB-E5AD-CC08BFB5AF23",
    "4CD6AA36-2857-A4DF-36A3-4212A8F787BA",
    "BCB82BA3-7BF7-D773-44D8-3A5E71F9A4DE",
    "C8C8D2A9-9E1C-D2EC-C79C-E5AAAB7E5358",
    "BA925A74-D153-0B58-B2E3-9597D9FDB7BD",
    "98AF88E9-4064-FD59-86AB-B3A93084ED7E",
    "E0DB6839-40FF-99C7-5D1F-28DAF89E3682",
    "138A9CC3-0601-474F-D696-20DE730C019C",
    "6DF6B402-4E54-03DE-08C9-91EE349D2B02",
    "CFC6CDAA-79E2-A654-3F71-CDD5C63CD57A",
    "33F350B6-6337-6B1F-C6A7-9CF2B01C1271",
    "2DB62DB7-6F97-5243-A313-36D1A77E8684",
    "957DEE97-A73A-7CF3-0455-A510E3329B0A",
    "FB629A5D-8299-D7B0-E3E3-BED6F4F747C3",
    "AFB16784-7F88-C123-28C1-006164B0EAD5",
    "179A15DF-46DB-08A5-AF70-235A1B7BD43D",
    "1FE9E75A-3F0E-8214-66A1-D9D90EF32BD6",
    "8CCE99F1-A5CC-EB97-2029-40C55F8D9EF1",
    "5421702B-815B-D340-A734-131DB410BDB0",
    "609E6E9C-507C-6043-53B6-EBA25C6C1DF1",
    "DC3AEBA5-C77F-061E-318B-28A59BFFA67D",
    "AA236682-124D-CC04-CD3D-D63D9485B4DA",
    "CCE3C075-38B3-F80B-B59B-A8590EB81053",
    "B82C3ECC-31DA-DDF1-3867-43A9AAC9D969",
    "1F5835B3-F833-D18E-13D2-611D7AB45E66",
    "2D36AD35-F47F-082F-E441-97A5FFAB430B",
    "0F1FF437-B9C9-6DD6-1F9E-67A5FE98F216",
    "B16C2321-58E0-C556-4B6D-582424DCE91A",
    "DE329BE7-B0B3-1536-9FE8-5BACFDBCB4C1",
    "514F170A-8A0B-23CC-3A9C-D9CC55A4BD45",
    "D3520C1A-70B5-A1B2-AA04-80E1913AD4AD",
    "B644AF4F-7543-73ED-E03A-E47D57818BD7",
    "BFD08387-5C34-3F66-7F32-CA8183ED7E59",
    "56A09EF0-756C-F044-98A5-9869981CA586",
    "CD37122F-9B2D-D6D9-6ECA-E8244271F20A"
   };

   /**
    * Adding or removing an entry here needs the matching change at the same index in productGuids,
    * otherwise every later pair shifts.
    */
   private static final int[] productIds =   {
    -864208838,
    2095415439,
    -1167862559,
    1988093386,
    -43710950,
    130720054,
    -635197402,
    -442191583,
    -1190200659,
    -902011840,
    1277999909,
    -1710614347,
    1686608231,
    1859971383,
    553858291,
    1668890895,
    689018993,
    1437531005,
    -1101188911,
    -1808158768,
    467380526,
    156676900,
    1316518015,
    616554110,
    1611686807,
    1739157896,
    -1115568286,
    -535302666,
    825501553,
    -1921620154,
    -187495269,
    -1465537463,
    2130907008,
    -1141128768,
    66278747,
    -787253149,
    2143482514,
    -1788630437,
    -1357280516,
    -318650233,
    1619964949,
    834848122,
    80483208,
    669613240,
    -451716933,
    -863216896,
    1575115972,
    1926289514,
    790273905,
    193802409,
    -1779460142,
    1257670082,
    297415951,
    -1850106349,
    -1498154792,
    -422052274,
    1132572800,
    -920603186,
    522890888,
    2136840477,
    -1248600278,
    712616468,
    276049043,
    736551699,
    -1555627551,
    617667986,
    -362295978,
    962522401,
    626016444,
    -1981257841,
    -537594825,
    910216145,
    2089820636,
    -1172793819,
    -89053386,
    706092076,
    -684724308,
    2104821889,
    465169772,
    -820452912,
    859456994,
    1301457224,
    1670351367,
    1792634134,
    -117750276,
    468681291
   };

}
