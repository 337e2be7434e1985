/*
 * Writes a molecule as its generated name followed by a newline and parses this format's option
 * letters. The naming options live in static Options state that the constructor resets, so an
 * option parsed by one instance holds for every later convert call until another instance is
 * constructed. A timeout option is kept per instance and passed to the namer together with the
 * license environment.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.Molecule;

import java.util.List;

/**
* Saves a <code>Molecule</code> in Name format.
*/
public class NameExport extends MolExportModule implements Licensable {

	private String licenseEnvironment = "";
	private int timeout = -1;
	
	public NameExport() {
		Options.resetToDefault();
	}
	
	protected void getOptionDescriptors(String indent, String ext, List options) {
	}
	
	public Object convert(Molecule mol) throws MolExportException {
		// An empty molecule yields only a newline and never reaches the namer; namer errors are
		// rethrown as MolExportException.
		if (mol.getAtomCount() == 0) return "\n";
		StringBuilder ret = null;
		try {
			final String name = IUPACNamer.generateName(mol, timeout, true, licenseEnvironment);
			ret = new StringBuilder(name);
			
		} catch (IUPACNamer.Error ex) {
			throw new MolExportException(ex);
		}

		ret.append('\n');
		return ret.toString();
	}

	protected int parseOption(final String opts, final int _i) throws IllegalArgumentException {
		// Options the superclass consumes take priority; an unmatched character returns _i,
		// meaning nothing was consumed.
		final int isuper = super.parseOption(opts, _i);
		if(isuper != _i)
			return isuper;
		
		char c = opts.charAt(_i);
		int i = _i;
		switch(c){
			case 'a':
				Options.unicode = false;
				++i;
				break;
			case 'u':
				Options.unicode = true;
				++i;
				break;
			case 't':
				// For "timeout=500,u" at _i=0, end is 11, so "500" is parsed and 11 is returned;
				// any parse failure is swallowed and i stays _i. A 't' not followed by timeout=
				// selects the traditional naming style.
				if(opts.substring(i).startsWith("timeout=")){
					try{
						final int end = opts.indexOf(',', _i);
						final int timelength = end == -1 ? opts.length() - _i : end - _i;
						timeout = Integer.parseInt(opts.substring(_i + "timeout=".length(), _i + timelength));
						i = _i + timelength;
					}catch(final Throwable ignored){}
				}else{
					Options.traditional();
					++i;
				}
				break;
			case 'i':
				Options.IUPAC();
				++i;
				break;
		}
		return i;
	}
	
	public boolean isCleanable() {
		return false;
	}

	public boolean isLicensed() {
		return LicenseHandler.isLicensed("IUPAC Naming Plugin", licenseEnvironment);
	}

	public void setLicenseEnvironment(final String licenseEnvironment) {
		this.licenseEnvironment = licenseEnvironment;
	}
}
