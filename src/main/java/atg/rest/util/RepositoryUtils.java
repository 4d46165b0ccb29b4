package atg.rest.util;

import atg.core.util.StringUtils;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.rest.Messages;
import atg.rest.RestException;
import atg.rest.resolver.ComponentResolver;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import javax.servlet.http.HttpServletResponse;

public class RepositoryUtils {
	public static String CLASS_VERSION =
			"$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/util/RepositoryUtils.java#2 $$Change: 651448 $";

	/**
	 * Converts any of the available formats to the colon deliminited format used to
	 * reference repository items in the REST API so far as strings are concerned.
	 * A colon deliminted format likely looks something like
	 * "repositoryname:repositoryitemdescriptor:repositoryitemid" <br/>
	 * The URL format likely looks like
	 * "/repositories/atg_bootstrap/userProfiling.UserProfile/profile12345
	 *
	 * @param pRepRefString The string containing the representation of the
	 * repository item reference.
	 *
	 * @param pRequest The DynamoHttpServletRequeset within which the expression
	 * needs to be resolved.
	 *
	 * @param pResponse The DynamoHttpServletResponse to which an error response
	 * should be sent if necessary.
	 *
	 * @return A String that represents the path of a repository item - this
	 * String should then be separable and resolvable to a component.
	 *
	 * @throws RestException if the string is in neither format
	 */
	public static String formatRepositoryReferenceParameter(String pRepRefString,
															DynamoHttpServletRequest pRequest,
															DynamoHttpServletResponse pResponse) throws RestException {

		if (pRepRefString == null) {
			return null;
		}

		// Just using lastIndexOf here to normalize the format to account for
		// the possibility that an absolute name is the name portion
		// (e.g, atg.bootstrap:/hello.world:item1)

		int index = pRepRefString.lastIndexOf(':');
		// Searching only the text before the last colon tells one colon from two: "a:b" gives -1
		// here, while "a:b:c" gives 1.
		int index2 = (index == -1) ? -1 : pRepRefString.substring(0, index).lastIndexOf(':');

		// Two or more colons count as the colon format and are returned unchanged. Extra colons
		// survive here and are rejected later by the three-part check.
		if (index != -1 && index2 != -1) {
			return pRepRefString;
		} else if (index != -1 && index2 == -1) {
			// A single colon is neither format, so it fails now rather than being parsed as a
			// slash path.
			throw new RestException(Messages.getString("RepositoryProcessor.BadlyFormattedRepositoryItemParam") + " " + pRepRefString, pResponse, HttpServletResponse.SC_BAD_REQUEST);
		}

		index = pRepRefString.lastIndexOf('/');
		index2 = (index == -1) ? -1 : pRepRefString.substring(0, index).lastIndexOf('/');

		// The slash format needs at least two '/' characters, for descriptor and id; "a/b" fails
		// here.
		if (index == -1 || index2 == -1) {
			throw new RestException(Messages.getString("RepositoryProcessor.BadlyFormattedRepositoryItemParam") + " " + pRepRefString, pResponse, HttpServletResponse.SC_BAD_REQUEST);
		}

		// replace the last two '/' separators with ':'
		StringBuffer buf = new StringBuffer(pRepRefString.length());

		// Only the last two slashes become colons, so
		// "/repositories/atg_bootstrap/userProfiling.UserProfile/profile12345" becomes
		// "/repositories/atg_bootstrap:userProfiling.UserProfile:profile12345".
		buf.append(pRepRefString.substring(0, index2)).append(":").append(pRepRefString.substring(index2+1, index)).append(":").append(pRepRefString.substring(index+1));

		return buf.toString();
	}

	public static RepositoryItem convertRepositoryReferenceParameter(String pRepRefString,
																	 ComponentResolver pResolver,
																	 DynamoHttpServletRequest pRequest,
																	 DynamoHttpServletResponse pResponse) throws RestException {
		// A null reference yields a null item, not an error.
		if (pRepRefString == null) {
			return null;
		}

		// The standard format is defined to be "repository name:repository item descriptor name:repository id"
		String candidateRepRefString = formatRepositoryReferenceParameter(pRepRefString, pRequest, pResponse);
		String tokens[] = StringUtils.splitStringAtCharacter(candidateRepRefString, ':');

		// Should now have exactly three elements.
		if (tokens == null || tokens.length != 3) {
			// Anything but exactly repository:descriptor:id is rejected, e.g. "a:b:c:d".
			throw new RestException(Messages.getString("RepositoryProcessor.BadlyFormattedRepositoryItemParam") + " " + pRepRefString, pResponse, HttpServletResponse.SC_BAD_REQUEST);
		}

		Object repository = null;
		// A resolver RuntimeException is treated like an unresolved name, so the client gets a 400
		// rather than an unchecked failure.
		try {
			repository = pResolver.findComponent(tokens[0], pRequest);
		} catch (RuntimeException rte) {
			repository = null;
		}

		if (repository == null) {
			throw new RestException(Messages.getString("RepositoryProcessor.RepositoryResolvesToNull") + " " + tokens[0], pResponse, HttpServletResponse.SC_BAD_REQUEST);
		} else if (!(repository instanceof Repository)) {
			throw new RestException(Messages.getString("RepositoryProcessor.RepositoryItemParamNotRepository") + " " + pRepRefString, pResponse, HttpServletResponse.SC_BAD_REQUEST);
		} else {
			try {
				// The id (third token) goes first and the descriptor name (second token) second.
				return ((Repository) repository).getItem(tokens[2], tokens[1]);
			} catch (RepositoryException re) {
				// Repository lookup failures are reported as 500, unlike the 400s for bad input
				// above.
				throw new RestException(re, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	public static RepositoryItem[] convertRepositoryReferenceArrayParameter(String pStrValue,
																			ComponentResolver pResolver,
																			DynamoHttpServletRequest pRequest,
																			DynamoHttpServletResponse pResponse) throws RestException {
		// Elements are split on every comma, so no single reference may contain one.
		String[] items = StringUtils.splitStringAtCharacter(BeanUtils.removeBrackets(pStrValue), ',');

        RepositoryItem[] toReturn = new RepositoryItem[items.length];

		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
			items[i] = BeanUtils.removeQuotes(items[i]);
			// The first element that fails to convert throws for the whole array.
			toReturn[i] = convertRepositoryReferenceParameter(items[i], pResolver, pRequest, pResponse);
		}

		return toReturn;
	}
}
