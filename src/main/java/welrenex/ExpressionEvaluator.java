/*
 * Runs a small instruction program held in a string map and returns the map with the results
 * written into it. evaluate reads a comma-separated list stored under programKey and walks it in
 * order. Each expression entry names an "EXPRESSION:n" text, which evaluateExpression fills
 * through TemplateFiller, splits on the separator and hands by its first field to one apply
 * method. That method writes its result back into the same map, so later expressions see values
 * set by earlier ones. IF, IF2 and RANDOM instead pick another expression number and call
 * evaluateExpression again, so expressions can branch into each other before anything is written.
 * The hashing, encoding, unescaping and EXTRACT helpers are the leaf operations those branches end
 * in.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEvaluator {
    private static final Logger logger;
    /**
     * Working map shared by every operator: evaluate reads the program list and each expression
     * text from it, the apply methods read and overwrite entries in it, and evaluate returns it at
     * the end.
     */
    private final Map<String,String> variables;
    /**
     * Key under which the comma-separated program list is stored in the map.
     */
    private final String programKey;
    /**
     * Passed straight to String.split, so it is read as a regular expression; a character such as
     * "|" must be given escaped to split literally.
     */
    private final String separator;

    /** A decimal number with at least one digit, as the equality tests compare it. */
    private static final Pattern NUMBER = Pattern.compile("^[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)$");

    static {
        logger = LoggerFactory.getLogger(ExpressionEvaluator.class);
    }

    /**
     * The properties are copied into a new HashMap, so writes made during evaluation land in the
     * copy and not in the caller's map.
     */
    public ExpressionEvaluator(String p_programKey, Map<String,String> p_properties, String p_separator) {

        separator=p_separator;
        variables = new HashMap<>(p_properties);

        programKey = p_programKey;

    }

    /**
     * Instructions run strictly in list order, and each may overwrite keys that a later one reads,
     * so reordering the list changes results. An entry starting with "STATEMENT" goes to
     * runStatement with its result discarded; every other entry is treated as an expression
     * number.
     */
    public Map<String,String> evaluate() {

        //Program format: STATEMENT:0,STATEMENT:1,EXPRESSION:0
        List<String> program = splitList(variables.get(programKey));
        for (String instruction : program) {

            // A trailing or doubled comma, as in "EXPRESSION:0,,EXPRESSION:1,", yields blank
            // entries, and they are skipped here.
            if(instruction.trim().equals("")){
                continue;
            }

            // The number is whatever follows the first colon; an entry with no colon has no
            // split[1], and reading it throws. Any prefix other than "STATEMENT" works, so "X:3"
            // runs expression 3.
            String[] split = instruction.split(":", -1);

            if ("STATEMENT".equals(split[0])) {
                runStatement(Integer.valueOf(Integer.parseInt(split[1])), variables);
                continue;
            }
   
            evaluateExpression(Integer.valueOf(Integer.parseInt(split[1])), variables);

        }

        return variables;
    }

    //DUMMY: statements always evaluate to an empty string
    private static String runStatement(Integer p_programCounter, Map<String,String> p_intervalControl) {

        return "";
    }

    /**
     * Looks up the text stored under "EXPRESSION:" plus the number, fills it from the current map,
     * and splits it into positional fields, where field 0 is the operator and the rest are that
     * operator's arguments.
     */
    private void evaluateExpression(Integer p_programCounter, Map<String, String> variables) {

        String instructionString = variables.get("EXPRESSION:" + p_programCounter);
        instructionString = TemplateFiller.fillTemplate(instructionString, variables);
        // The limit of -1 keeps trailing empty fields, so "ASSIGN|x|" with separator "\\|" still
        // yields three fields and the positional indexes used by the apply methods stay in place.
        String[] instructions = instructionString.split(separator, -1);
        logger.debug("Evaluating EXPRESSION:" + p_programCounter + " : " + Arrays.toString(instructions));

        if (instructions.length < 0) {
            logger.debug("expression couldn't be split properly");
        } else if ("IF".equals(instructions[0])) {
            applyIf(instructions, variables);
        } else if ("IF2".equals(instructions[0])) {
            applyIfSwitch(instructions, variables);
        } else if ("ASSIGN".equals(instructions[0])) {
            applyAssign(instructions, variables);
        } else if ("ADD".equals(instructions[0])) {
            applyAdd(instructions, variables);
        } else if ("SUBTRACT".equals(instructions[0])) {
            applySubtract(instructions, variables);
        } else if ("MULTIPLY".equals(instructions[0])) {
            applyMultiply(instructions, variables);
        } else if ("DIVIDE".equals(instructions[0])) {
            applyDivide(instructions, variables);
        } else if ("EXTRACT".equals(instructions[0])) {
            logger.debug("doing extract " + instructions.length);
            // EXTRACT needs at least ten fields, and fields 8 and 9 must be integers; a shorter
            // expression throws an index error and a non-numeric delay throws
            // NumberFormatException.
            extract(instructions[1], instructions[2], instructions[3], instructions[4], instructions[5], instructions[6], instructions[7],
                    Integer.parseInt(instructions[8]), Integer.parseInt(instructions[9]), variables);
        } else if ("REPLACE".equals(instructions[0])) {
            applyReplace(instructions, variables);
        } else if ("RANDOM".equals(instructions[0])) {
            applyRandom(instructions, variables);
        } else if ("RANDOM_VALUE".equals(instructions[0])) {
            applyRandomValue(instructions, variables);
        } else if ("UNESCAPE".equals(instructions[0])) {
            applyUnescape(instructions, variables);
        } else if ("ENCODE_64".equals(instructions[0])) {
            applyEncodeBase64(instructions, variables);
        } else if ("DECODE_64".equals(instructions[0])) {
            applyDecodeBase64(instructions, variables);
        } else if ("ENCODE_URL".equals(instructions[0])) {
            applyEncodeUrl(instructions, variables);
        } else if ("DECODE_URL".equals(instructions[0])) {
            applyDecodeUrl(instructions, variables);
        } else if ("SHA1_HASH".equals(instructions[0])) {
            applySha1(instructions, variables);
        } else if ("MD5_HASH_1".equals(instructions[0])) {
            applyMd5Padded(instructions, variables);
        } else if ("MD5_HASH_2".equals(instructions[0])) {
            applyMd5Compact(instructions, variables);
        } else if ("MD5_HASH_3".equals(instructions[0])) {
            applyMd5BigInteger(instructions, variables);
        } else if ("XOR".equals(instructions[0])) {
            applyXor(instructions, variables);
        } else if ("XOR_DECODE".equals(instructions[0])) {
            applyXorDecode(instructions, variables);
        } else if ("CONCATENATE".equals(instructions[0])) {
            applyConcatenate(instructions, variables);
        } else if ("GET_FROM_LIST".equals(instructions[0])) {
            applyGetFromList(instructions, variables);
        } else {
            // An unknown operator is only logged, and the map is left as it was.
            logger.error("Invalid OPERATOR in EXPRESSION:" + p_programCounter + " : " + instructions[0]);
        }

    }

    /**
     * Fields are: output key, output delimiter, name of the variable holding the list, list
     * separator, colon-separated path to the wanted value, colon-separated path to a filter value,
     * and the filter value. Each list item is parsed as a JSON object; items that fail to parse
     * are skipped, and the values found at the item path are joined with the output delimiter into
     * the output key.
     */
    private void applyGetFromList(String[] instructions, Map<String,String> variables) {

        String key = instructions[1];
        String listDelimiter = instructions[2];
        String source = variables.get(instructions[3]);
        // A missing variable becomes the empty string, which the split below turns into a single
        // empty item.
        if (source == null) {
            source = "";
        }
        // Surrounding brackets are stripped only when both are present, so text like "[{..},{..}]"
        // is split on the separator as bare items.
        if((source.startsWith("[")) && (source.endsWith("]"))){
            source = source.substring(1,(source.length() - 1));
        }
        String listSeparator = instructions[4];
        // The list separator is a regular expression, and -1 keeps empty items at the ends.
        String [] list = source.split(listSeparator, -1);
        String itemKeyStr = instructions[5];
        // A path such as "a:b" reads key b inside the object stored under key a.
        String[] itemKeyArr = itemKeyStr.split(":", -1);
        String containsKeyStr = instructions[6];
        String containsValue = instructions[7];
        String[] containsKeyArr = containsKeyStr.split(":", -1);
        logger.debug("getFromList key: " + key);
        logger.debug("getFromList list: " + source);
        logger.debug("getFromList itemKey: " + itemKeyStr);
        logger.debug("getFromList containsKey: " + containsKeyStr);
        logger.debug("getFromList containsValue: " + containsValue);
        ArrayList<String> finalList = new ArrayList();
        for(String item : list){
            logger.debug("getFromList item: " + item);
            JsonObject json = null;
            try {
                json = new JsonObject(item);
            } catch (Exception e) {
                logger.debug("getFromList exception: " + e);
            }
            logger.debug("getFromList jsonObject: " + json);
            if(json != null){
                if((containsKeyStr != null) && (containsValue != null)){
                    logger.debug("getFromList containsKey + containsValue NOT null");
                    // An item is kept only when the filter matches along its path and the wanted
                    // path yields a value; items lacking the wanted key add nothing.
                    if(containsJsonValue(containsValue, json, containsKeyArr, 0)){
                        logger.debug("getFromList containsJSONValue = TRUE");
                        String jsonValue = getJsonValue(json, itemKeyArr, 0);
                        logger.debug("getFromList getJSONValue: " + jsonValue);
                        if(jsonValue != null){
                            finalList.add(jsonValue);
                        }
                    }
                }
                else{
                    String jsonValue = getJsonValue(json, itemKeyArr, 0);
                    logger.debug("getFromList getJSONValue: " + jsonValue);
                    if(jsonValue != null){
                        finalList.add(jsonValue);
                    }
                }
            }
        }
        logger.debug("getFromList final = " + key + ": " + StringUtils.join(finalList, listDelimiter));
        // The output key is written even when no item qualified, replacing any earlier value.
        variables.put(key, StringUtils.join(finalList, listDelimiter));
        logger.debug("getFromList PROPERTIES.GET(" + key + ") = " + variables.get(key));

    }

    /**
     * Follows keyArr from index k, one key per nesting level, and returns the string form of the
     * value under the last key. Returns null when a key is absent, when a value before the last
     * key is not a JsonObject (an array, for instance), or when any exception is thrown along the
     * way.
     */
    private String getJsonValue(JsonObject json, String[] keyArr, int k){
        try{
            logger.debug("getJSONValue hit");
            String key = keyArr[k];
            logger.debug("getJSONValue key: " + key);
            if(key == null){
                return null;
            }
            Object currentObj = json.opt(key);
            logger.debug("getJSONValue currentValue: " + currentObj);
            if(currentObj == null){
                return null;
            }
            // Reaching the last key ends the walk; with keys ["a","b"] on an object whose "a"
            // holds an object with "b", this happens at k = 1 and returns the string form of that
            // "b" value.
            if((k+1) >= keyArr.length){
                logger.debug("getJSONValue value = " + currentObj.toString());
                return currentObj.toString();
            }
            if(currentObj instanceof JsonObject){
                logger.debug("getJSONValue currentValue instanceof JSONObject");
                JsonObject currentJson  = (JsonObject) currentObj;
                return getJsonValue(currentJson, keyArr, k+1);
            }
        }
        catch(Exception e){
            logger.debug("getJSONValue exception: " + e);
        }
        return null;
    }

    /**
     * Unlike getJsonValue, this matches as soon as any value along the path equals the wanted text
     * ignoring case, not only the value under the last key. With keys ["status","code"] and value
     * "ok", an object whose "status" is "OK" matches at the first step. When the last key holds a
     * non-matching object, the recursion reads past the end of keyArr; that exception is caught
     * and the result is false.
     */
    private boolean containsJsonValue(String value, JsonObject json, String[] keyArr, int k){
        try{
            logger.debug("containsJSONValue hit");
            String key = keyArr[k];
            logger.debug("containsJSONValue key: " + key);
            if(key == null){
                return false;
            }
            Object currentObj = json.opt(key);
            logger.debug("containsJSONValue currentValue: " + currentObj);
            if(currentObj == null){
                return false;
            }
            if(currentObj.toString().equalsIgnoreCase(value)){
                logger.debug("containsJSONValue value = " + currentObj.toString());
                return true;
            }
            if(currentObj instanceof JsonObject){
                logger.debug("containsJSONValue currentValue instanceof JSONObject");
                JsonObject currentJson  = (JsonObject) currentObj;
                return containsJsonValue(value, currentJson, keyArr, k+1);
            }
        }
        catch(Exception e){
            logger.debug("containsJSONValue exception: " + e);
        }
        return false;
    }

    /**
     * Both operands are literal fields of the expression, already template-filled, and are not
     * looked up in the map; "a" and "b" give "ab".
     */
    private void applyConcatenate(String[] instructions, Map<String,String> variables) {

        String outputKey = instructions[1];
        String leftString = instructions[2];
        String rightString = instructions[3];

        variables.put(outputKey, leftString + rightString);


    }

    /**
     * Hands the input text and the key text to XorUtil.xorString, input first, and stores its
     * result under the output key.
     */
    private void applyXorDecode(String[] instructions, Map<String,String> variables) {

        String outputKey = instructions[1];
        String keystring = instructions[2];
        String inputValue = instructions[3];
        String outcome = XorUtil.xorString(inputValue, keystring);

        variables.put(outputKey, outcome);

    }

    /**
     * Both strings are turned into bytes with the platform default charset, and the resulting
     * bytes are turned back into text with that same default.
     */
    private void applyXor(String[] instructions, Map<String,String> variables) {

        String outputKey = instructions[1];
        String keystring = instructions[2];
        String inputValue = instructions[3];
        String outcome = new String(XorUtil.xorBytes(inputValue.getBytes(), keystring.getBytes()));

        variables.put(outputKey, outcome);

    }

    // Walks the colon-separated JSON path; a "key!value" segment restarts from the containing object when its value matches.
    private void parseJsonLogic(boolean extractList, String key, String keyStr, String jsonValue, int depth, String[] splitJSON, Object containingObject, Pattern arrPattern, Map<String,String> variables){

        try {


            // The containing object's text is kept so that a matched "key!value" segment can
            // resume from a fresh object built from it instead of descending into the matched
            // value.
            String lastJSon = containingObject.toString();
            logger.debug("jsonParseLogic");
            Object currentObject = null;
            if(containingObject instanceof JsonObject){
                // Depth starts at 1 in extract because segment 0 of the split pattern is the
                // "JSON" marker itself.
                currentObject = ((JsonObject) containingObject).get(keyStr);
            }
            else if (containingObject instanceof JsonArray){
                JsonArray tempArray = ((JsonArray) containingObject);
                // Inside an array, a segment made only of digits indexes it; any other segment
                // leaves the array itself as the current object, so the next segment is applied to
                // the same array. A path "JSON:items:0:name" reads items, then element 0, then its
                // name.
                currentObject = arrPattern.matcher(keyStr).matches() ? tempArray.get(Integer.parseInt(keyStr)) : containingObject;
            }
            else{
                currentObject = null;
                logger.debug("jdoes Couldn't locate that json");
            }
            if(currentObject == null){
                return;
            }

            // For "JSON:type!book:title" on an object whose type is "BOOK", the type value matches
            // ignoring case, so title is looked up in that same object. If type were "film", the
            // code below descends into the string "film", finds neither an object nor an array
            // there, and returns without writing the key.
            if(currentObject != null && jsonValue != null && jsonValue.equalsIgnoreCase(currentObject.toString()) && depth < splitJSON.length - 1){
                logger.debug("jdoes passedInValue.equalsIgnoreCase: " + currentObject.toString());
                parseJsonLogic(extractList, key, getJsonKey(splitJSON, depth + 1), getJsonArgument(splitJSON, depth + 1), depth + 1, splitJSON, new JsonObject(lastJSon), arrPattern, variables);
                return;
            }

            if(depth < splitJSON.length - 1){
                logger.debug("jdoes position < splitJSON.length - 1.  position = " + depth + ".  object.toString() = " + currentObject.toString());
                logger.debug("jdoes containingObject = " + lastJSon);
                logger.debug("jdoes passedInKey = " + keyStr);
                logger.debug("jdoes passedInValue = " + jsonValue);
                parseJsonLogic(extractList, key, getJsonKey(splitJSON, depth + 1), getJsonArgument(splitJSON, depth + 1), depth + 1, splitJSON, currentObject, arrPattern, variables);
            }
            else{
                logger.debug("jdoes DONE.  position = " + depth);
                // In list mode an array at the end of the path is written as the string forms of
                // its elements joined by "__DELIMITER__"; any other final value is written as its
                // plain string form.
                if(extractList && currentObject != null && currentObject instanceof JsonArray){
                    logger.debug("was array");
                    JsonArray tempArray = ((JsonArray) currentObject);
                    List<String> containerList = new ArrayList<String>();
                    for (int i = 0; i < tempArray.length(); i++) {
                        Object childObject = tempArray.get(i);
                        logger.debug("item " + childObject.toString());
                        containerList.add(childObject.toString());
                    }
                    logger.debug("final " + key + StringUtils.join(containerList, "__DELIMITER__"));
                    variables.put(key, StringUtils.join(containerList, "__DELIMITER__"));
                }
                else{
                    // A missing value has already returned above, so currentObject is not null
                    // here.
                    variables.put(key, currentObject.toString());
                }
            }
        } catch (JsonException e) {
            // Only JsonException is caught here; other exceptions thrown during the walk reach the
            // caller.
            logger.debug("jdoes ERROR parsing json: " + e);
        }

    }

    /**
     * Returns the part before the first "!", so "type!book" gives "type" and a segment without "!"
     * is returned whole.
     */
    private String getJsonKey(String[] splitJSON, int position){
        String key = splitJSON[position];
        if(key.contains("!")){
            key = key.split("!", -1)[0];
        }
        return key;
    }

    /**
     * Returns the part between the first and second "!", so "type!book" gives "book"; "type!"
     * gives the empty string, and a segment without "!" gives null, which turns off value matching
     * for that level.
     */
    private String getJsonArgument(String[] splitJSON, int position){
        String key = splitJSON[position];
        String jsonValue = null;
        if(key.contains("!")){
            jsonValue = key.split("!", -1)[1];
        }
        return jsonValue;
    }


    /**
     * Hashes the literal field 2, not a map variable, and stores the hex digest under field 1.
     */
    private void applySha1(String[] instructions, Map<String,String> variables) {


        String key = instructions[1];

        String source = instructions[2];
        variables.put(key, sha1Hex(source));
    }

    private void applyMd5Padded(String[] instructions, Map<String,String> variables) {


        String key = instructions[1];

        String source = instructions[2];
        variables.put(key, md5Padded(source));
    }

    private void applyMd5Compact(String[] instructions, Map<String,String> variables) {

        String key = instructions[1];

        String source = instructions[2];
        variables.put(key, md5Compact(source));
    }

    private void applyMd5BigInteger(String[] instructions, Map<String,String> variables) {

        String key = instructions[1];

        String source = instructions[2];
        variables.put(key, md5BigInteger(source));
    }

    /**
     * Adding 0x100 to each unsigned byte forces a three-digit hex string, and substring(1) drops
     * the leading 1: byte 0x0a becomes 0x10a, then "10a", then "0a". Every byte thus adds two
     * digits, giving 40 characters for SHA-1. The text is hashed as default-charset bytes; on
     * failure the error is logged and whatever was built, empty here, is returned.
     */
    static String sha1Hex(String message) {
        StringBuffer returnVal = new StringBuffer();
        try {


            MessageDigest m;
            m = MessageDigest.getInstance("SHA1");
            byte[] digest = m.digest(message.getBytes());
            for (int i = 0; i < digest.length; i++) {
                returnVal.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception e1) {
            logger.error("sha1 hash failed: " + e1);
        }
        return returnVal.toString();
    }

    /**
     * Math.random is in [0, 1) and the cast truncates, so a positive maximum of 10 yields 0 to 9.
     * The arguments run in a different order from most operators: the maximum comes first and the
     * output key second.
     */
    private void applyRandomValue(String[] instructions, Map<String,String> variables) {

        int maxVal = Integer.parseInt(instructions[1]);
        String outcome = String.valueOf((int) (maxVal * Math.random()));

        variables.put(instructions[2], outcome);

    }

    /**
     * Field 1 names a variable that is both read and overwritten with its decoded form; if the
     * variable is absent, nothing is written.
     */
    private void applyDecodeBase64(String[] instructions, Map<String,String> variables) {

        String key = instructions[1];

        String source = variables.get(key);
        if (source != null) {
            source = Base64Codec.decode(source);
            variables.put(key, source);
        }
    }

    private void applyEncodeBase64(String[] instructions, Map<String,String> variables) {

        String key = instructions[1];

        String source = variables.get(key);
        if (source != null) {
            source = Base64Codec.encode(source);
            variables.put(key, source);
        }
    }

    /**
     * Field 1 names a variable that is replaced by its form-encoded UTF-8 form, so spaces become
     * "+" and reserved characters become percent escapes. If the encoding call throws, the empty
     * string initialised here is stored.
     */
    private void applyEncodeUrl(String[] strings, Map<String,String> variables) {

        String key = strings[1];

        String source = variables.get(key);
        if (source != null) {
            String encodedSource = "";

            try {
                encodedSource = URLEncoder.encode(source, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            variables.put(key, encodedSource);

        }
    }

    /**
     * Reverses form encoding in place: "+" becomes a space and percent escapes are decoded as
     * UTF-8. An absent variable is left absent.
     */
    private void applyDecodeUrl(String[] instructions, Map<String,String> variables) {


        String key = instructions[1];

        String source = variables.get(key);
        if (source != null) {
            String decodedSource = "";

            try {
                decodedSource = URLDecoder.decode(source, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            variables.put(key, decodedSource);

        }
    }

    /**
     * Applies unescape to the variable named by field 1 and writes the result back under the same
     * name.
     */
    private void applyUnescape(String[] instructions, Map<String,String> variables) {

        String key = instructions[1];

        String source = variables.get(key);
        if (source != null) {
            variables.put(key, unescape(source));
        }
    }

    /**
     * The target is drawn from [0, maxVal), and only a target of exactly 1 selects the expression
     * named in field 2; every other value selects field 3. With a maximum of 4 that is one chance
     * in four for field 2, and with a maximum of 1 the target is always 0, so field 3 always runs.
     */
    private void applyRandom(String[] instructions, Map<String,String> variables) {

        int maxVal = Integer.parseInt(instructions[1]);
        int target = (int) (maxVal * Math.random());

        if (target == 1) {
            Integer newProgramCounter = Integer.parseInt(instructions[2].split(":", -1)[1]);
            evaluateExpression(newProgramCounter, variables);
        } else {
            Integer newProgramCounter = Integer.parseInt(instructions[3].split(":", -1)[1]);
            evaluateExpression(newProgramCounter, variables);
        }
    }

    /**
     * Field 2 is a regular expression and field 3 a replacement string in which "$" and "\" are
     * special; every match in the variable named by field 1 is replaced and the result is written
     * back under that name.
     */
    private void applyReplace(String[] instructions, Map<String,String> variables) {

        String source = variables.get(instructions[1]);
        logger.debug("doing replace for " + instructions[1] + " " + source + " " + instructions[2] + "-" + instructions[3] + "-");
        if (source != null) {
            variables.put(instructions[1], source.replaceAll(instructions[2], instructions[3]));
        }
    }

    private void applyAssign(String[] instructions, Map<String,String> variables) {

        String key = instructions[1];

        // A value mentioning "STATEMENT:" is replaced by runStatement's result, the empty string;
        // any other value goes through TemplateFiller.fillTemplate again before it is stored.
        if (instructions[2].contains("STATEMENT:")) {
            int finalNum = Integer.parseInt(instructions[2].split(":", -1)[1]);
            variables.put(key, runStatement(finalNum, variables));
        } else {
            String assignValue = TemplateFiller.fillTemplate(instructions[2], variables);
            variables.put(key, assignValue);
        }
    }

    /**
     * Operands must be whole numbers in int range, or parseInt throws NumberFormatException ("1.5"
     * fails). The sum wraps on overflow: 2147483647 plus 1 stores "-2147483648".
     */
    private void applyAdd(String[] instructions, Map<String,String> variables) {

        String outputKey = instructions[1];
        String leftString = instructions[2];
        String rightString = instructions[3];

        int leftInt = Integer.parseInt(leftString);
        int rightInt = Integer.parseInt(rightString);
        int result = leftInt + rightInt;
        variables.put(outputKey, String.valueOf(result));

    }

    /**
     * Same rules as ADD: operands must be ints, and the difference wraps on overflow.
     */
    private void applySubtract(String[] instructions, Map<String,String> variables) {


        String outputKey = instructions[1];
        String leftString = instructions[2];
        String rightString = instructions[3];

        int leftInt = Integer.parseInt(leftString);
        int rightInt = Integer.parseInt(rightString);
        int result = leftInt - rightInt;
        variables.put(outputKey, String.valueOf(result));


    }

    /**
     * Same rules as ADD: operands must be ints, and the product wraps silently, so 65536 times
     * 65536 stores "0".
     */
    private void applyMultiply(String[] instructions, Map<String,String> variables) {

              String outputKey = instructions[1];
        String leftString = instructions[2];
        String rightString = instructions[3];

        int leftInt = Integer.parseInt(leftString);
        int rightInt = Integer.parseInt(rightString);
        int result = leftInt * rightInt;
        variables.put(outputKey, String.valueOf(result));

    }

    /**
     * Uses double arithmetic, so results always carry a decimal part ("4" by "2" stores "2.0", "7"
     * by "2" stores "3.5"), and dividing by zero stores "Infinity" or "NaN" instead of throwing.
     */
    private void applyDivide(String[] instructions, Map<String,String> variables) {

        String outputKey = instructions[1];
        String leftString = instructions[2];
        String rightString = instructions[3];

        double leftInt = Double.parseDouble(leftString);
        double rightInt = Double.parseDouble(rightString);
        double result = leftInt / rightInt;
        variables.put(outputKey, String.valueOf(result));
    }

    /**
     * Field 1 holds a whole condition such as "3>=2", field 2 the expression to run when it holds
     * and field 3 the one to run otherwise; only the number after each field's first colon is
     * used. The operators are tried in order, and ">=" and "<=" come before ">" and "<" so "3>=2"
     * is not split at ">". A condition matching no operator runs neither branch.
     */
    private void applyIf(String[] instructions, Map<String,String> variables) {

        logger.debug("split " + StringUtils.joinArray(instructions, ","));
        // isTextCompare keeps equality and containment conditions out of the numeric branches, so
        // "<b>==<b>" is compared as text rather than split at "<".
        if (!isTextCompare(instructions[1]) && instructions[1].contains(">=")) {


            String[] splitCompare = instructions[1].split(">=", -1);

            // Both sides are parsed as floats, so a non-numeric side throws NumberFormatException.
            if (Float.parseFloat(splitCompare[0]) >= Float.parseFloat(splitCompare[1])) {
                evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
            } else {
                evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
            }

        } else if (!isTextCompare(instructions[1]) && instructions[1].contains("<=")) {


            String[] splitCompare = instructions[1].split("<=", -1);

            if (Float.parseFloat(splitCompare[0]) <= Float.parseFloat(splitCompare[1])) {
                evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
            } else {
                evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
            }

        } else if (!isTextCompare(instructions[1]) && instructions[1].contains(">")) {



            String[] splitCompare = instructions[1].split(">", -1);

            if (Float.parseFloat(splitCompare[0]) > Float.parseFloat(splitCompare[1])) {
                evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
            } else {
                evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
            }

        } else if (!isTextCompare(instructions[1]) && instructions[1].contains("<")) {


            String[] splitCompare = instructions[1].split("<", -1);

            if (Float.parseFloat(splitCompare[0]) < Float.parseFloat(splitCompare[1])) {
                evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
            } else {
                evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
            }

        } else if (instructions[1].contains("==")) {

            // With more than one "==", as in "a==b==c", only the first two parts are compared.
            String[] splitCompare = instructions[1].split("==", -1);

            // NUMBER requires at least one digit, so an empty operand on either side of
            // "==" is compared as text.
            Matcher firstPatternMatch = NUMBER.matcher(splitCompare[0]);
            Matcher secondPatternMatch = NUMBER.matcher(splitCompare[1]);


            // When both sides look numeric they are compared by value, so "1.0==1" and "01==1"
            // take the yes branch; otherwise they must match as exact text.
            if (firstPatternMatch.find() && secondPatternMatch.find()) {
                if (new BigDecimal(splitCompare[0].trim()).compareTo(new BigDecimal(splitCompare[1].trim())) == 0 || splitCompare[0].equals(splitCompare[1])) {
                    evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
                } else {
                    evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
                }
            } else {
                if (splitCompare[0].equals(splitCompare[1])) {
                    evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
                } else {
                    evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
                }
            }

        } else if (instructions[1].contains("!=")) {

            // The no branch (field 3) is taken only when both sides are numeric, equal as floats
            // and identical as text; "1.0!=1" therefore takes the yes branch because the texts
            // differ.
            String[] splitCompare = instructions[1].split("!=", -1);

            Matcher firstPatternMatch = NUMBER.matcher(splitCompare[0]);
            Matcher secondPatternMatch = NUMBER.matcher(splitCompare[1]);


            if (firstPatternMatch.find() && secondPatternMatch.find()) {
                if (Float.parseFloat(splitCompare[0]) == Float.parseFloat(splitCompare[1]) && splitCompare[0].equals(splitCompare[1])) {
                    evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
                } else {
                    evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
                }
            } else {
                if (!splitCompare[0].equals(splitCompare[1])) {
                    evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
                } else {
                    evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
                }


            }

        } else if (instructions[1].contains("!CONTAINS!")) {

            // The yes branch runs when the left side contains the right side; "abc!CONTAINS!b"
            // runs field 2, and an empty right side is contained in any text.
            String[] splitCompare = instructions[1].split("!CONTAINS!", -1);

            if (splitCompare[0].contains(splitCompare[1])) {
                evaluateExpression(Integer.parseInt(instructions[2].split(":", -1)[1]), variables);
            } else {
                evaluateExpression(Integer.parseInt(instructions[3].split(":", -1)[1]), variables);
            }


        }

    }

    /**
     * True when the condition contains any of the text operators, which is what stops the
     * relational checks in applyIf from splitting on a "<" or ">" inside such operands.
     */
    private static boolean isTextCompare(String compare) {
        return compare.contains("==") || compare.contains("!=") || compare.contains("!CONTAINS!");
    }

    /**
     * Like applyIf, but left operand, operator, right operand, yes branch and no branch are
     * separate fields, so the operator is matched exactly and the order of checks does not matter.
     * Branch fields must contain a colon, or reading the number after it throws before the switch
     * runs.
     */
    private void applyIfSwitch(String[] instructions, Map<String,String> variables) {

        logger.debug("split " + StringUtils.joinArray(instructions, ","));
        String operand = instructions[2];
        String leftString = instructions[1];
        String rightString = instructions[3];
        String displayYesTree = instructions[4].split(":", -1)[1];
        String displayNoTree = instructions[5].split(":", -1)[1];

        // An operator outside the six listed cases is logged as an error, and neither branch runs.
        switch (operand) {
            case ">=":
                if (Float.parseFloat(leftString) >= Float.parseFloat(rightString)) {
                    evaluateExpression(Integer.parseInt(displayYesTree), variables);
                } else {
                    evaluateExpression(Integer.parseInt(displayNoTree), variables);
                }
                break;
            case "<=":
                if (Float.parseFloat(leftString) <= Float.parseFloat(rightString)) {
                    evaluateExpression(Integer.parseInt(displayYesTree), variables);
                } else {
                    evaluateExpression(Integer.parseInt(displayNoTree), variables);
                }
                break;
            case ">":
                if (Float.parseFloat(leftString) > Float.parseFloat(rightString)) {
                    evaluateExpression(Integer.parseInt(displayYesTree), variables);
                } else {
                    evaluateExpression(Integer.parseInt(displayNoTree), variables);
                }
                break;
            case "<":
                if (Float.parseFloat(leftString) < Float.parseFloat(rightString)) {
                    evaluateExpression(Integer.parseInt(displayYesTree), variables);
                } else {
                    evaluateExpression(Integer.parseInt(displayNoTree), variables);
                }
                break;
            case "==":
                Matcher firstPatternMatch = NUMBER.matcher(leftString);
                Matcher secondPatternMatch = NUMBER.matcher(rightString);
                if (firstPatternMatch.find() && secondPatternMatch.find()) {
                    if (new BigDecimal(leftString.trim()).compareTo(new BigDecimal(rightString.trim())) == 0 || leftString.equals(rightString)) {
                        evaluateExpression(Integer.parseInt(displayYesTree), variables);
                    } else {
                        evaluateExpression(Integer.parseInt(displayNoTree), variables);
                    }
                } else {
                    if (leftString.equals(rightString)) {
                        evaluateExpression(Integer.parseInt(displayYesTree), variables);
                    } else {
                        evaluateExpression(Integer.parseInt(displayNoTree), variables);
                    }
                }
                break;
            case "!=":
                Matcher firstCheckPatternMatch = NUMBER.matcher(leftString);
                Matcher secondCheckPatternMatch = NUMBER.matcher(rightString);
                if (firstCheckPatternMatch.find() && secondCheckPatternMatch.find()) {
                    // As in applyIf, the no branch runs only for values that are numerically equal
                    // and textually identical.
                    if (Float.parseFloat(leftString) == Float.parseFloat(rightString) && leftString.equals(rightString)) {
                        evaluateExpression(Integer.parseInt(displayNoTree), variables);
                    } else {
                        evaluateExpression(Integer.parseInt(displayYesTree), variables);
                    }
                } else {
                    if (!leftString.equals(rightString)) {
                        evaluateExpression(Integer.parseInt(displayYesTree), variables);
                    } else {
                        evaluateExpression(Integer.parseInt(displayNoTree), variables);
                    }
                }
                break;
            case "!CONTAINS!":
                if (leftString.contains(rightString)) {
                    evaluateExpression(Integer.parseInt(displayYesTree), variables);
                } else {
                    evaluateExpression(Integer.parseInt(displayNoTree), variables);
                }
                break;
            default:
                logger.error("Invalid operation: " + operand);
        }
    }

    /**
     * Splits on commas, keeping empty entries (the -1 limit), and returns an empty list for a null
     * input, so a missing program key runs nothing.
     */
    private List<String> splitList(String input) {

        List<String> outcome = new ArrayList<String>();
        if (input != null) {
            String[] split = input.split(",", -1);
            for (String current : split) {

                outcome.add(current);
            }
        }

        return outcome;
    }

    /**
     * Fields are: output key, pattern, prefix regex, suffix regex, source text (a literal field,
     * not a variable name), default value, fixed value, start delay and end delay. The pattern
     * chooses the mode: "<WHOLE_STRING>" copies the source, "HTML_ELEMENT:regex" widens a match to
     * its enclosing tag, "JSON:path" walks parsed JSON, and anything else is a regular expression.
     * A "__LIST_ALL__" prefix gathers every match instead of the first.
     */
    private void extract(String key, String rawSourcePattern, String removePrefixRegex, String removeSuffixRegex, String source, String defaultVal,
                         String finalValue, int startDelay, int endDelay, Map<String,String> variables) {


        boolean listMode = false;

        if (rawSourcePattern.startsWith("__LIST_ALL__")) {
            listMode = true;
            rawSourcePattern = rawSourcePattern.replace("__LIST_ALL__", "");
        }

        // With a blank source the HTML_ELEMENT and JSON branches are skipped, and the pattern text
        // as a whole is used as a regular expression below, after the key is set to the default
        // value.
        if (rawSourcePattern.equals("<WHOLE_STRING>")) {
            variables.put(key, source);
            return;
        } else if (rawSourcePattern.startsWith("HTML_ELEMENT") && !source.trim().equals("")) {


            // Only the text between the first and second colon is used, so "HTML_ELEMENT:id=x:y"
            // searches for "id=x".
            String sourcePattern = rawSourcePattern.split(":", -1)[1];
            Matcher match1 = (Pattern.compile(sourcePattern)).matcher(source);

            if (match1.find()) {
                int start = match1.start();
                int end = match1.end();

                // The match is widened back to the nearest "<" (or index 0) and forward to the
                // nearest ">" (or the last index). In "<a id=x>t</a>" the match "id=x" spans 3 to
                // 7; start walks back to 0, end already sits on ">", and "<a id=x>" is stored.
                while (start != 0 && source.charAt(start) != '<') {
                    --start;
                }

                while (end < source.length() - 1 && source.charAt(end) != '>') {
                    ++end;
                }

                String newSource = source.substring(start, Math.min(end + 1, source.length()));

                variables.put(key, newSource);
            }

        } else if (rawSourcePattern.startsWith("JSON") && !source.trim().equals("")) {
            try {

                String[] EXTRACTsplit = rawSourcePattern.split(":", -1);
                Pattern arrPattern = Pattern.compile("[0-9]{1,}");
                JsonObject root = new JsonObject(source);
                // Path walking starts at segment 1, since segment 0 is the "JSON" marker, and list
                // mode carries over into parseJsonLogic.
                parseJsonLogic(listMode, key, getJsonKey(EXTRACTsplit, 1), getJsonArgument(EXTRACTsplit, 1), 1, EXTRACTsplit, root, arrPattern, variables);
            } catch (JsonException e) {
                logger.error("ERROR parsing json:", e);
            }
            return;
        }

        // An empty pattern stores the default value without searching.
        if (rawSourcePattern.equals("")) {
            variables.put(key, defaultVal);
            return;
        }

        Matcher matcher = Pattern.compile(rawSourcePattern).matcher(source);

        List<String> matches = new ArrayList<String>();

        // The default is written first, so when nothing matches the key keeps the default.
        variables.put(key, defaultVal);
        logger.debug("finding pattern");
        while (matcher.find()) {
            String current = source.substring(matcher.start(), matcher.end());

            // A non-empty fixed value is stored for a match in place of the matched text; continue
            // also skips the list-mode break below, so every match is visited and the matches list
            // stays empty.
            if (!finalValue.equals("")) {
                variables.put(key, finalValue);
                continue;
            }

            if (!removePrefixRegex.equals("")) {

                int delay;
                delay = startDelay;

                Matcher firstTrimPoint = Pattern.compile(removePrefixRegex).matcher(current);

                if (firstTrimPoint.find()) {

                    // Cuts the match through the end of the first prefix match, shifted by the
                    // start delay; "id=42;" with prefix "id=" and delay 0 becomes "42;". A delay
                    // that moves past either end throws StringIndexOutOfBoundsException.
                    current = current.substring(firstTrimPoint.end() + delay, current.length());
                }
            }

            if (!removeSuffixRegex.equals("")) {

                Matcher secondTrimPoint = Pattern.compile(removeSuffixRegex).matcher(current);

                int delay;

                delay = endDelay;

                if (secondTrimPoint.find()) {
                    // Cuts the match at the start of the first suffix match, shifted by the end
                    // delay; "42;" with suffix ";" gives "42" for delay 0 and "42;" for delay 1.
                    current = current.substring(0, secondTrimPoint.start() + delay);
                }

            }
            variables.put(key, current);
            matches.add(current);

            // Outside list mode only the first match is used.
            if (!listMode) {
                variables.put(key, current);

                break;
            }

        }

        // List mode stores all trimmed matches joined by "__DELIMITER__", replacing the single
        // values written inside the loop.
        if (listMode) {
            String listValue = StringUtils.join(matches, "__DELIMITER__");
            variables.put(key, listValue);
        }

    }

    public String unescape(String source) {
        StringBuilder decoded = new StringBuilder(source.length());

        char c;

        for (int i = 0; i < source.length(); ++i) {
            c = source.charAt(i);
            if (c == '\\') {
                char next;

                // A backslash at the very end is treated as an escaped backslash, so the output
                // keeps one backslash.
                if (i == source.length() - 1) {
                    next = '\\';
                } else {
                    next = source.charAt(i + 1);
                }

                // Octal digits are read greedily up to three, so "\101" yields 'A' (octal 101 is
                // 65) and "\0" yields the character 0.
                if (next >= '0' && next <= '7') {
                    String nextString = "" + next;
                    ++i;
                    if (i < source.length() - 1 && source.charAt(i + 1) >= '0' && source.charAt(i + 1) <= '7') {
                        nextString = nextString + source.charAt(i + 1);
                        ++i;
                        if (i < source.length() - 1 && source.charAt(i + 1) >= '0' && source.charAt(i + 1) <= '7') {
                            nextString = nextString + source.charAt(i + 1);
                            ++i;
                        }
                    }
                    decoded.append((char) Integer.parseInt(nextString, 8));
                    continue;
                } else {
                    switch (next) {
                        case 'u':
                            // Fewer than five characters after the backslash (the "u" plus four
                            // hex digits) makes the sequence stay as a plain 'u', and the
                            // backslash is dropped.
                            if (i >= source.length() - 5) {
                                c = 'u';
                                break;
                            }

                            int code = Integer.parseInt("" + source.charAt(i + 2) + source.charAt(i + 3) + source.charAt(i + 4) + source.charAt(i + 5), 16);
                            decoded.append(Character.toChars(code));
                            i += 5;
                            continue;
                        case 't':
                            // The letters map to their control or quote characters: t to tab (9),
                            // b to backspace (8), n to newline (10), r to carriage return (13), f
                            // to form feed (12), and the two quotes and the backslash to
                            // themselves.
                            c = 9;
                            break;
                        case 'b':
                            c = 8;
                            break;
                        case 'n':
                            c = 10;
                            break;
                        case 'r':
                            c = 13;
                            break;
                        case 'f':
                            c = 12;
                            break;
                        case '\'':
                            c = 39;
                            break;
                        case '"':
                            c = 34;
                            break;
                        case '\\':
                            c = 92;
                            break;


                    }

                    // Skips the escape letter so that only the decoded character is appended.
                    ++i;
                }
            }

            decoded.append(c);
        }

        return decoded.toString();
    }

    /**
     * Hex-encodes the MD5 digest of the default-charset bytes of the input, left-padding each byte
     * to two digits, so the result is always 32 characters; returns "" when MD5 is unavailable.
     */
    public static final String md5Padded(String input) {
        String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            logger.error("ERROR", e);
        }
        return "";
    }

    /**
     * Gives the same 32-character hex text as md5Padded by another route: OR-ing a byte with 0x100
     * makes three hex digits, and substring(1, 3) keeps the last two (0x0a becomes "10a", then
     * "0a"). It returns null instead of "" when MD5 is unavailable.
     */
    public static String md5Compact(String input) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();

        } catch (java.security.NoSuchAlgorithmException e) {
            logger.error("ERROR", e);
        }
        return null;
    }


    /**
     * Reads the digest as a positive BigInteger, and toString(16) drops leading zeros, so the
     * output can be shorter than 32 characters: a digest starting with a zero byte yields at most
     * 30 digits. It can therefore differ from md5Padded and md5Compact for the same input.
     */
    public static String md5BigInteger(String input) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // All bytes of the input are hashed, including those of multibyte characters.
        m.update(input.getBytes());

        return new BigInteger(1, m.digest()).toString(16);
    }

}
