// Stand-in for the framework's atg.servlet.LocaleToCharsetMapper, written from the REST module's calls: appears only in response signatures.
package atg.servlet;

public interface LocaleToCharsetMapper {
}
