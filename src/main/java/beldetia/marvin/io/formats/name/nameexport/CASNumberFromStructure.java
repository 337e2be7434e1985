/*
 * Converts a molecule to an InChIKey, then asks a remote resolver service for its CAS Registry
 * Numbers, turning a failure in either step into an IUPACNamer.Error.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.Molecule;

import java.io.IOException;

class CASNumberFromStructure
{
  // Resolves the structure's InChIKey to CAS Registry Numbers; several numbers are joined by commas.
  static String get(Molecule molecule)
    throws IUPACNamer.Error
  {
    String inchiKey;
    try
    {
      inchiKey = MolExporter.exportToFormat(molecule, "inchikey");
    }
    catch (IOException e)
    {
      throw new IUPACNamer.Error("This structure contains special features and cannot be converted to a CAS Registry Number", e);
    }
    String casNumbers;
    try
    {
      // The InChIKey is URL-encoded so it fits in the path just before the /cas suffix.
      casNumbers = UtilLegacy.readURL("http://cactus.nci.nih.gov/chemical/structure/" + TextUtils.URLencode(inchiKey) + "/cas");
    }
    catch (IOException e)
    {
      throw new IUPACNamer.Error("Failure retrieving CAS Registry Number", e);
    }
    // Trimming first keeps a trailing newline from becoming a trailing comma, so "A\nB\n" becomes
    // "A,B".
    return casNumbers.trim().replace('\n', ',');
  }
}
