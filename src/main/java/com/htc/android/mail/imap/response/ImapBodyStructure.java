/*
 * Turns the parenthesised BODYSTRUCTURE text of a FETCH response into a tree of AbstractImapPart
 * nodes and answers questions about that tree. parse wraps the text in a PushbackInputStream with
 * two bytes of pushback. parsePart then recurses through nested parentheses and names each leaf by
 * its section path, such as "1.2". parseBody reads the fields of one leaf, or the subtype of a
 * multipart. The resulting root drives getBodyPart, which picks the displayable text part, and
 * also getEffectiveSize, needsFetch and getAllParts.
 */
package com.htc.android.mail.imap.response;

import android.content.Context;

import com.htc.android.mail.Account;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.ImapString;
import com.htc.android.mail.stream.SingleBufferInputStream;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;

public class ImapBodyStructure {
    /**
     * May be null; getBodyPart, needsFetch and getAllParts check for that.
     */
    private AbstractImapPart root;

    public ImapBodyStructure(AbstractImapPart aRoot) {
        super();
        root = aRoot;
    }

    public AbstractImapPart getRoot() {
        return root;
    }

    /**
     * Picks the text body part, preferring plain text or html according to the account setting.
     */
    public AbstractImapPart getBodyPart(Context context, Account account) {
        AbstractImapPart part = null;
        

        // Example: a mixed root whose child is an alternative holding text/plain and text/html
        // finds that alternative first, and it becomes the container searched below.
        if (root == null) {
            // do nothing, for safe
        } else if (!root.isMultipart()) {
            // if the mail data is not multi-part
            if(root.isPlainText()) {
                return root;
            }
        } else {
            part = root.findPart("multipart", "alternative");
            if (part == null) {
                part = root.findPart("multipart", "related");

                if (part == null) {
                    part = root.findPart("multipart", "mixed");

                    if (part == null) {
                        part = root.findPart("multipart", "report");

                        if (part == null) {
                            part = root.findPart("multipart", "signed");
                            if (part == null) {
                                return null;
                            }
                        }
                    }
                }
            }

            // Any value other than 1 or 2 takes the html-first branch. A candidate is accepted
            // only when isPlainText holds, so a text part carrying a name or filename parameter is
            // skipped as an attachment. If neither subtype qualifies, the result is null.
            final int pref = account.getSizeLimitIndex(context);
            AbstractImapPart container = part;
            // preferences 1 and 2 favour plain text over html
            if (pref == 1 || pref == 2) {
                part = container.findPart("text", "plain");

                if (part == null || !part.isPlainText()) {
                    part = container.findPart("text", "html");
                    if (part == null || !part.isPlainText()) {
                        part = null;
                    }
                }
            } else {
                part = container.findPart("text", "html");

                if (part == null || !part.isPlainText()) {
                    part = container.findPart("text", "plain");

                    if (part == null || !part.isPlainText()) {
                        part = null;
                    }
                }
            }
        }

        return part;
    }
    
    /**
     * When the multipart root contains an alternative branch, that whole branch's size is replaced
     * by the target's size. Example: root 10000, alternative 3000 (plain 1000 plus html 2000),
     * target plain gives 10000 - 3000 + 1000 = 8000. A null target counts as 0, giving 7000. The
     * root must be non-null here.
     */
    public int getEffectiveSize(AbstractImapPart targetPart) {
        int size = 0;
        
        if(!root.isMultipart()) {
            size = root.getSize();
        } else {
            AbstractImapPart part = root.findPart("multipart", "alternative");
            if(part != null) {
                size = (root.getSize() - part.getSize()) + ((targetPart != null)? targetPart.getSize(): 0);
            } else {
                size = root.getSize();
            }
        }
        
        return size;
    }
    
    /**
     * For a multipart root the result is true when any leaf reached through the tree passes
     * shouldFetch against its own parent's category; a leaf root is tested directly.
     */
    public boolean needsFetch() {
        return (root == null)? false: root.shouldFetch(AttachmentType.UNKNOWN);
    }

    /**
     * Null without a root; otherwise a possibly empty list of the attachment-like leaves, in tree
     * order.
     */
    public ArrayList<AbstractImapPart> getAllParts() {
        ArrayList<AbstractImapPart> list = null;

        if (root != null) {
            list = new ArrayList<AbstractImapPart>();
            root.collectParts(AttachmentType.UNKNOWN, list);
        }
        return list;
    }
    
    /**
     * An IOException is printed and gives a null result, the same as a NIL body structure.
     */
    public static ImapBodyStructure parse(Context context, ImapString value) {
        ImapBodyStructure structure = null;
        try {
            SingleBufferInputStream in = new SingleBufferInputStream(value);
            structure = parse(context, new PushbackInputStream(in, 2));
        } catch (IOException ex) {
            ex.printStackTrace();
            
        }
        return structure;
    }
    
    /**
     * Peeks one character. An opening parenthesis starts the part tree; anything else is consumed
     * as an nstring such as NIL. Level 0 makes parsePart return the first top-level part it reads.
     */
    public static ImapBodyStructure parse(Context context, PushbackInputStream in)
            throws IOException {

        ImapBodyStructure structure = null;

        int result;

        ImapResponseParser.skipSpaces(in);

        if ((result = in.read()) == '(') {
            in.unread(result);
            AbstractImapPart part = parsePart(context, in, 0, "");

            if (part != null) {
                structure = new ImapBodyStructure(part);
            }

        } else {
            // nil
            in.unread(result);
            ImapResponseParser.readNString(in);
        }

        return structure;
    }

    /**
     * Two opening parentheses in a row mean a nested multipart, which is parsed recursively one
     * level deeper. A single parenthesis starts a leaf named prefix.count. At level 0 the first
     * part read is returned at once. At deeper levels parts build up in list until a bare token
     * appears; that token is the multipart subtype, and the list becomes the multipart's children.
     * Example: inside a top multipart, leaves are "1" and "2", and a nested multipart in first
     * position names its leaves "1.1" and "1.2".
     */
    private static AbstractImapPart parsePart(Context context, PushbackInputStream in, int level,
            String prefix) throws IOException {
        int result;
        ArrayList<AbstractImapPart> list = null;
        AbstractImapPart part = null;
        int count = 1;

        ImapResponseParser.skipSpaces(in);

        while ((result = in.read()) != -1) {
            if (result == ')') {
                return part;

            } else if (result == ' ') {
                continue;

            } else if (result == '(') {
                if ((result = in.read()) != -1) {
                    if (result == '(') {
                        in.unread(result);
                        String pref = ""; 
                        if (level > 0) {
                        		pref = (prefix.length() > 0)? prefix + "." + count: String.valueOf(count);
                        }
                        part = parsePart(context, in, level + 1, pref);
                        count ++;
                    } else {
                        in.unread(result);
                        // single part
                        String pref = (prefix.length() > 0)? prefix + "." + count: String.valueOf(count);
                        part = parseBody(context, in, pref, false);
                        count ++;
                    }
                    
                    if(list == null) {
                        list = new ArrayList<AbstractImapPart>();
                    }
                    
                    list.add(part);
                    
                    if (level == 0) {
                        return part;
                    } else {
                        continue;
                    }
                } else {
                    break;
                }
            } else if (result == '(') {
                continue;
            } else {
                // multipart subtype follows the children
                in.unread(result);
                part = parseBody(context, in, String.valueOf(count), true);
                
                if(part.isMultipart()) {
                    part.setChildren(list);
                }
                break;
            }
        }

        return part;
    }

    /**
     * The part's opening parenthesis has already been consumed. Each read takes exactly one token,
     * so the fields must be read in BODYSTRUCTURE order; dropping or swapping a read would store
     * every later field in the wrong place.
     */
    private static AbstractImapPart parseBody(Context context, PushbackInputStream in, String pref, boolean isMultipart)
            throws IOException {
        ImapParams bodyParams;
        AbstractImapPart part;
        ImapResponseParser.skipSpaces(in);

        String type = ImapResponseParser.parseBodyString(context, in);

        if (isMultipart) {
            // parse: subtype (params-list) (disposition) (language) (location)

            ImapResponseParser.readUntilParen(in, false);

            ImapMultipart multipart = new ImapMultipart(pref);
            part = multipart;
            part.setSubtype(type);

        } else {
            // parse type subtype (params) cid desc encoding size md5 disposition langdenotation loc

            ImapLeafPart leafPart = new ImapLeafPart(pref);
            part = leafPart;

            // type
            leafPart.setType(type);

            // subtype
            type = ImapResponseParser.parseBodyString(context, in);
            leafPart.setSubtype(type);

            // (params)
            bodyParams = ImapParams.parse(context, in);
            leafPart.setParams(bodyParams);

            // contentid
            type = ImapResponseParser.parseBodyString(context, in);
            leafPart.setContentId(type);

            // description
            type = ImapResponseParser.parseBodyString(context, in);
            leafPart.setDescription(type);

            // encoding
            type = ImapResponseParser.parseBodyString(context, in);
            leafPart.setEncoding(type);

            // size
            type = ImapResponseParser.parseBodyString(context, in);
            leafPart.setSize(type);

            // A text part carries an extra line-count field, which is read and discarded so that
            // md5 lines up. A message/rfc822 part carries an envelope; everything after it up to
            // the closing parenthesis is skipped, and md5, disposition and language stay unset.
            if ("text".equals(leafPart.getType())) {
                // lines
                type = ImapResponseParser.parseBodyString(context, in);
                
            } else if("message".equals(leafPart.getType()) && "rfc822".equals(leafPart.getSubtype())) {
                // envelope
                
                ImapEnvelope envelope = ImapEnvelope.parse(in);
                leafPart.setEnvelope(envelope);
                
                ImapResponseParser.readUntilParen(in, false);
                
                return part;
            }

            // md5
            type = ImapResponseParser.parseBodyString(context, in);
            leafPart.setMd5(type);
            
            // disposition
            ImapDisposition disposition = ImapDisposition.parse(context, in);
            leafPart.setDisposition(disposition);
            
            // language
            type = ImapResponseParser.parseBodyString(context, in);
            leafPart.setLanguage(type);
            
            // extension data
            ImapResponseParser.readUntilParen(in, false);
        }
        
        
        return part;
    }
}
