package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helper class which allows to collect matching children of given source CodeObject based on given path.
 */
public class COBMatcher<A extends CodeObject> {
  /** String array of the CollectPath separated by '/' */
  private String[] pathes = null; 
  
  /** Matching filter for last path. Also key=values can be placed before last path is reached and values can be regex or *,.* */
  private MatchingFilter matchingFilters = null;
  
  /** COBMatcher should only match on the path index and not above */
  private boolean matchOnlyAtPathIndex = true;
  
  /** COBMatcher should match attributenName and attributeValue case sensitive */
  private boolean caseSensitive = true; 
  
  /** Match the all the Pathes  */
  private boolean matchAllPathes = false;

  /**
   * Initialize the COBMatcher with given instance.
   * 
   * @param collectPath "cs/lists/list[key=MyList]*" etc .. the path of child to collect, each 
   */
  public COBMatcher(String collectPath, String matcher) {
    // A matcher, when given, must be non-empty and contain '='; null means no attribute filtering.
    if (collectPath == null) {
      throw new IllegalArgumentException("Given CollectPath for the COBMatcher is NULL!");
    }
    if (matcher != null) {
      if (matcher.length() == 0) {
        throw new IllegalArgumentException("Given Matcher for the COBMatcher is EMPTY!");
      }
      if (matcher.contains("=") == false) {
        throw new IllegalArgumentException("Given Matcher for the COBMatcher is INVALID! It must have following structure 'AttributeName=AttributeValue'");
      }
    }
    
    // Split Path into Pathes
    pathes = collectPath.split("/");
    // A lone "*" or ".*" matches element names at every depth instead of following a path.
    if (pathes.length == 1 && (pathes[0].equals("*") ||pathes[0].equals(".*"))) {
      matchAllPathes = true;
    }
    
    // Parse matcher into matching Filter
    matchingFilters = new MatchingFilter(matcher);
  }
  
  /**
   * Initialize the COBMatcher with given instance.
   * 
   * @param collectPath "cs/lists/list[key=MyList]*" etc .. the path of child to collect, each 
   */
  public COBMatcher(String collectPath, String matcher, boolean matchOnlyAtPathIndex, boolean caseSensitive) {
    // Same as the two-argument form, but the flags decide whether only last-segment objects are
    // collected and whether case is ignored.
    this.matchOnlyAtPathIndex = matchOnlyAtPathIndex;
    this.caseSensitive = caseSensitive;
    if (collectPath == null) {
      throw new IllegalArgumentException("Given CollectPath for the COBMatcher is NULL!");
    }
    if (matcher != null) {
      if (matcher.length() == 0) {
        throw new IllegalArgumentException("Given Matcher for the COBMatcher is EMPTY!");
      }
      if (matcher.contains("=") == false) {
        throw new IllegalArgumentException("Given Matcher for the COBMatcher is INVALID! It must have following structure 'AttributeName=AttributeValue'");
      }
    }
    
    // Split Path into Pathes
    pathes = collectPath.split("/");
    if (pathes.length == 1 && (pathes[0].equals("*") ||pathes[0].equals(".*"))) {
      matchAllPathes = true;
    }
    
    // Parse matcher into matching Filter
    matchingFilters = new MatchingFilter(matcher);
  }
  

  /** Return List of the Values which are matching to the given instance */
  public List<A> getMatchingChilds(CodeObject cob) {
    // The start object is not tested; path segment 0 applies to its direct children.
    ArrayList<A> result = new ArrayList<A>();
    getMatchingChilds(cob.getChilds(), 0, result);
    return result;
  }
  
  
  private void getMatchingChilds(ArrayList<CodeObject> childs, int pathIndex, ArrayList<A> result) {
    if (childs == null) {
      return;
    }
    // Past the last segment nothing more is collected; with matchAllPathes there is no depth
    // limit.
    if (matchAllPathes == false && (pathIndex+1) > pathes.length) {
      return; // all pathes are finish
    }
    String path = null;
    if (matchAllPathes){
     path = ".*"; 
    } else {
      path = pathes[pathIndex];
    }
    String pathKey=null,pathValue=null;
    
    // Extract Attribute and Value from path
    int i = path.indexOf("[");
    if (i != -1) {
      int eq = path.indexOf("=");
      pathKey = path.substring(i + 1, eq);
      pathValue = path.substring(eq + 1, path.indexOf("]"));
      path = path.substring(0, i);
    }
   
    for (CodeObject c : childs) {
      if (c.getElemName() == null) {
        System.out.println(c.getClass().getName());
        System.out.println(c.getReference());
        System.out.println(c);
      }
      // The segment name and bracket value are regular expressions over the whole string; a
      // missing bracket attribute is compared as "".
      if (matches(c.getElemName(),path) && (pathKey==null || matches(c.getAttrVal(pathKey,""),pathValue))) {
        // With matchOnlyAtPathIndex only objects at the last segment are added; otherwise every
        // object matching along the path is added too. A lone wildcard path has no last segment, so
        // it adds matching objects at every depth.
        if (matchAllPathes || matchOnlyAtPathIndex == false || (pathIndex+1)==pathes.length) { // matchOnlyAtPathIndex is set then only at index item is matchige
          if (matchingFilters.attribute == null) {
            // No Filter .. result everything
            result.add((A) c);
          } else if (matchingFilters.attribute.equals(".*") || matchingFilters.attribute.equals("*")){
            // Add each option attribute value
            Iterator<String> it = c.getAttributes().keySet().iterator();
            // An object is added once for each attribute value that matches, so it can appear
            // several times in the result.
            while (it.hasNext()) {
              String key = it.next();
              String value = c.getAttrVal(key)+"";
              if (matches(value, matchingFilters.regex)) {
                result.add((A)c);
              }
            }
          } else {
            // Concatenation turns a missing attribute into the text "null", which the regex then
            // sees.
            String value = c.getAttrVal(matchingFilters.attribute)+"";
            if (matches(value, matchingFilters.regex)) {
              result.add((A)c);
            }
          }
        }
        // Descends only through objects whose name matched this segment, whether or not they were
        // added.
        getMatchingChilds(c.getChilds(), pathIndex + 1, result);
      }
    }
  }

  public boolean matches(String v, String regex) {
    if (caseSensitive) {
      // String.matches needs the whole value to match; when case-insensitive the regex is compiled
      // ignoring case, so escapes such as \D keep their meaning.
      return v.matches(regex);
    } else {
      return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(v).matches();
    }
  }


// Inner Class holding the attribute name and value regex of the matcher 'AttributeName=AttributeValue'
  class MatchingFilter {
    private String attribute = null;
    private String regex = null;
    MatchingFilter(String filter) {
      if (filter != null) {
        // Example: "display=Lab.*" gives attribute "display" and regex "Lab.*"; only the first two
        // parts of "a=b=c" are used, and "a=" leaves no filter.
        String[] wheres = filter.split("=");
        if (wheres.length>1) {
          attribute = wheres[0];
          regex = wheres[1];
        }
      }
    }
  }

}
