/*
 * Keeps the shared state of a beehive visit and turns short French phrases into a compact coded
 * record stored in the default shared preferences. loadConfig and isConfig read the "config"
 * preference, whose '/'-separated fields list apiaries marked with '*' followed by their hives;
 * getRuches then copies the hives of the apiary in rucher into sR and opens a record in sbOut with
 * '{'. Each phrase goes through coder, which appends a short code to sbOut, selects a body or
 * super through iPlan, or fills a frame layout in plans; an end-of-visit phrase appends the
 * layouts and the closing '}'. doVisit then writes the record, prefixed with date and apiary, at
 * the front of the "visit" preference, which dataInfo, infoVisites and effaceVisite read or edit.
 * ctx must be set before any of these run.
 */
package com.ralvono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Commun {

    static final char 		version = 'i';
    /**
     * Encoded text of the visit in progress: getRuches opens it with '{', each recognised phrase
     * in coder appends a short code, the end-of-visit phrase closes it with '}', and doVisit puts
     * date and apiary in front of it before storing.
     */
    static final StringBuilder		sbOut = new StringBuilder();
    static final String             sInit = "", hausse = " hausse os au ce1 pousse hein ", corps = " corps core chausse ";
    /**
     * sR holds the current apiary's hive names one per line (set by getRuches, searched by
     * trouveRuche); sRR holds the apiary names found by isConfig, one per line; coder looks for
     * its reserved whole-phrase commands only while rCour is empty.
     */
    static String					fromPC = "", sR="", sRR="", rCour ="";
    /**
     * sConfig is the configuration text read by loadConfig; rucher is the current apiary name,
     * looked up in sConfig and written into each stored visit header.
     */
    static String					sConfig ="", rucher ="";
    static boolean 					reseau, vis = true;
    /**
     * Must be set before any method that reads preferences, opens a link or shows a dialog, since
     * all of them use it.
     */
    static Context 					ctx;
  	/**
  	 * iPlan selects the entry of plans that decodePlan edits: 0 to 7 for bodies 1 to 8, 8 to 15
  	 * for supers 1 to 8, as element shows. param receives the leading number of the configuration
  	 * string.
  	 */
  	static int  					iPlan, param;
    /**
     * Length of sbOut just before the last command coder tried, used by the undo phrase.
     */
    private static int              oldLen;
    /**
     * One frame layout per body or super; iniPlans fills each with twelve spaces, one per frame
     * position decodePlan can set, and defPlans blanks them again after reading.
     */
    static String[]                 plans = new String[16];

 /*--------------------------------------------------------------------------------------*/
 static boolean isConfig(String s, boolean listerRuchers){
   // Checks a configuration string and, when listerRuchers is true, gathers its apiary names into
   // sRR. sRR is cleared first so a failed check never leaves an old list behind.
   sRR= "";
   if(s.isEmpty()) return false;
   // Expected form: a number, then '/'-separated fields, with apiary names starting with '*'. The
   // number goes into param.
   try { String[] t = s.split("/");
         // The first field must be all digits; a value too large for int makes parseInt throw, and
         // the catch turns that into false.
         if (!TextUtils.isDigitsOnly(t[0])) return false;
         param = Integer.parseInt(t[0]);
         // A missing second field, or an empty field reaching charAt, throws and is likewise
         // reported as false.
         if(t[1].charAt(0)!='*') return false;
         if(listerRuchers)
         {
           StringBuilder SB = new StringBuilder();
           for(int i=1; i<t.length; i++)if(t[i].charAt(0)=='*')
             {SB.append(t[i].substring(1));SB.append("\n");}
           sRR = SB.toString();
         }
         return true;
      }
   catch (Exception e) { sRR = ""; return false; }
 }

 /*--------------------------------------------------------------------------------------*/
 static void aide(){
  // Opens the help page in whichever app handles ACTION_VIEW for that link, started from ctx.
  Intent intent = new Intent(Intent.ACTION_VIEW);
   intent.setData(Uri.parse("http://docs.example/doc/RalvoNo/files/Assertions.html"));
   ctx.startActivity(intent);
 }

 /*--------------------------------------------------------------------------------------*/
 static void don(){
  // Opens the donation page the same way; infos calls it from its optional positive button.
  Intent intent = new Intent(Intent.ACTION_VIEW);
   intent.setData(Uri.parse("http://docs.example/boutonDon.htm"));
   ctx.startActivity(intent);
 }

 /*--------------------------------------------------------------------------------------*/
 static void infos(String titre, String message, Boolean boutonDon)
    {AlertDialog d;
      // Builds and shows a dialog on ctx; an empty title falls back to the application name. OK
      // only dismisses, and boutonDon, which must not be null since it is unboxed, adds a button
      // that runs don().
      d = new AlertDialog.Builder(ctx).create();
      if(titre.isEmpty()) d.setTitle("Application \"RalvoNo\"");  else d.setTitle(titre);
      d.setMessage(message);
      d.setButton(AlertDialog.BUTTON_NEUTRAL,"OK", (dialog, which) -> {dialog.dismiss(); });
      if(boutonDon) d.setButton(AlertDialog.BUTTON_POSITIVE,"FAIRE UN DON", (dialog, which) -> don());
      d.show();
    }


/*--------------------------------------------------------------------------------------*/
 static String element()
       {String s;
        // The super label is built first and replaced for bodies: iPlan 0 to 7 gives "Corps 1" to
        // "Corps 8", 8 to 15 gives "Hausse 1" to "Hausse 8"; for example iPlan 9 gives "Hausse 2".
        s = "Hausse " + (iPlan-7);
        if(iPlan < 8)s = "Corps " + (iPlan+1);
        return s;
       }

/*--------------------------------------------------------------------------------------*/
 static void  iniPlans()
       {for(int i=0; i<16; i++) plans [i] = "            ";
       }

/*--------------------------------------------------------------------------------------*/
  static String defPlans()
       {String s, S; s="";
		// Turns every non-blank layout into "J", its index, the layout and a backquote, then
		// blanks all layouts, so each layout is reported only once. For example plans[8] = " c m"
		// plus spaces gives "J8 c m`"; leading spaces stay so frame positions keep their place.
		for(int i=0; i<16; i++)
           {S = plans [i];
             if(!S.trim().isEmpty())
                         {S=S.replaceAll("\\s+$", ""); // on élimine les espaces finaux
                         s = s+"J" + i + S + '`';
                         }
           }
        iniPlans();
        return s;
       }

 /*----------------------------------------------------------------------------------------*/
 static boolean loadConfig()
    {sConfig = PreferenceManager.getDefaultSharedPreferences(ctx).getString("config", sInit);
        // Loads the "config" preference into sConfig, falling back to sInit, and validates it with
        // isConfig, which also fills param and sRR; sConfig keeps the loaded text even when the
        // check fails.
        if((sConfig!=null)&&(isConfig(sConfig,true))) return true;
        else return false;
    }

 /*---------------------------------------------------------------------------------*/
 static void quitter(Activity A)
            {A.finish();System.exit(0);}

/*--------------------------------------------------------------------------------------*/
 static  String dataInfo()
     {String s,t; int n=0;
      // Builds a usage summary: the summed character lengths of the "config" and "visit"
      // preferences, then the visit count, taken as the number of '{' in "visit" since each record
      // opens with one. Zero gives "Aucune visite", one "1 visite", two "2 visites".
      t = PreferenceManager.getDefaultSharedPreferences(ctx).getString("config", "");
      s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("visit", "");
      for(int i = 0; i<s.length(); i++) if(s.charAt(i)=='{') n++;
      t = Integer.toString(t.length()+s.length())+ " octets de données utilisés \n";
      if(n>0) t = t+ Integer.toString(n); else t = t + "Aucune";
      t =t+" visite"; if (n>1) t =t+"s";
      return t;
     }

 /*--------------------------------------------------------------------------------------*/
 static void infoVisites()
    {String s,t,u;
     // Lists the header of each stored record, that is the date and apiary name in front of its
     // '{'.
     s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("visit", "");
     // The added '}' lets the first record, like every later one, follow a '}'; the text from each
     // '}' to the next '{' is one header.
     t="";  s ='}'+s;
     // The bound stops short of the last characters, so the '}' closing the final record, which
     // has no '{' after it, is never taken as a start.
     for(int i = 0; i<s.length()-5; i++) {if(s.charAt(i)=='}')
       {u = s.substring(i+1);
        t = t+u.substring(0,u.indexOf('{'))+"\n";
       }
     }
     infos("Visites enregistrées",t,false);
    }

/*--------------------------------------------------------------------------------------*/
 static String dernierMot(String s)
    {String[] S =s.split(" ");
      // Returns the last space-separated word; split drops trailing empty pieces, so "partition 3
      // " still gives "3".
      return S[S.length-1];
    }

  /*--------------------------------------------------------------------------------------*/
  static String mot(int n, String s, String sep, Boolean suite)
     {String[] S; String sb="";
       // Returns field n, counted from 1, of s split by the regular expression sep; with suite the
       // later fields are appended without separators, so mot(3,"cadre 2 couvain operculé","
       // ",true) gives "couvainoperculé". An n of 0 or past the end throws inside and yields an
       // empty string.
       try  {S = s.split(sep); sb = S[n-1];
             if(suite) for(int i=n; i<S.length;i++)sb = sb+S[i];
             return sb;
             }
       catch(Exception e) {return "";}
     }

/*--------------------------------------------------------------------------------------*/
  static String changeCar(String s, char c, int pos)
     {// pos counts from 1. For example, changeCar("abc",'X',2) gives "aXc".
      // pos must run from 1 to the length of s, otherwise substring throws.
      return s.substring(0,pos-1) + c + s.substring(pos);
     }

/*--------------------------------------------------------------------------------------*/
  static void effaceVisite(int position)
     {SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
      // Deletes stored visits: a position of zero or less drops the whole "visit" preference,
      // otherwise only the record at that 1-based position, counted from the newest since doVisit
      // puts new records first. position is expected not to exceed the number of records.
      int i = 0, n, l;
      String st = PreferenceManager.getDefaultSharedPreferences(ctx).getString("visit", "");
      if (position <= 0) sp.edit().remove("visit").apply(); // efface toutes les visites
      else
      {
        if(st!=null&&!st.isEmpty())
          {n = -1;
           // Records end with '}'. After the loop, i is the start and n the closing brace of
           // record number position, counted from 1. For example, with "A}B}C}" and position 2,
           // i=2 and n=3.
           for (l=0; l < position; l++) {i = n+1; n = st.indexOf('}', i);}
           // Keeps what comes before record i..n, ending with the '}' of the record before.
           if(i==0) st = st.substring(n+1);
           else st = st.substring(0,i) + st.substring(n+1);
          }
        // The edited text is written back even when empty, so the key stays present.
        sp.edit().putString("visit", st).apply();
      }
     }

 /*--------------------------------------------------------------------------------------*/
   static void doVisit(int type)
        {String s; int n = 0;
         // Stores the record in sbOut under the current apiary. A positive type first deletes up
         // to two existing records of rucher, and a type below 2 then puts the new record in
         // front: type 1 replaces, type 2 only deletes, type 0 or less only adds.
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
         String st = PreferenceManager.getDefaultSharedPreferences(ctx).getString("visit", "");
         if((st!=null)&&(type > 0)) {for(int i=0; i<2; i++)
                                          {n = st.indexOf(rucher+'{');
                                         // A header is an 11-character date and space ("dd/MM/yyyy
                                         // ") followed by the apiary name and '{', so a match
                                         // before index 11, including -1 for none, ends the
                                         // search.
                                         if(n<11) break;
                                         s = st.substring(n-11);
                                         // Cuts from the start of that date up to and including
                                         // the record's first '}'.
                                         s = st.substring(0,n-11) + s.substring(s.indexOf('}')+1);
                                         st = s;
                                          }
                                    }
         // This pattern yields the 11-character date-and-space header that the deletion above
         // relies on.
         if(type<2) {SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yyyy");
                   String l = sdf.format(new Date());
                   // The newest record goes first; sbOut is expected to begin with getRuches' '{'
                   // and end with the '}' from coder's end-of-visit phrase, which the header
                   // search and the counting in dataInfo depend on.
                   st =  l +" "+rucher+sbOut.toString()+st;
                  }
         sp.edit().putString("visit", st).apply();
        }


/*--------------------------------------------------------------------------------------*/
   static void getRuches() // récupère et formate la liste des ruches configurées dans sR
     {String s;
      // rucher must appear in sConfig as "*" followed by the name, otherwise indexOf gives -1 and
      // substring throws. The hive names run from the next '/' up to the following apiary field.
      s = sConfig.substring(sConfig.indexOf("*"+rucher));
      sR = s.substring(s.indexOf("/")+1);
      int l =sR.indexOf('*');
      if(l>1) sR = sR.substring(0,l-1);
      sR = sR.replace('/', '\n');
      // Opens a new record in sbOut; the end-of-visit phrase in coder closes it with '}'.
      sbOut.append('{');
     }

/*--------------------------------------------------------------------------------------*/
  static void setLV(ListView v, String s)
    {String [] S = s.split("\\n");
      // Shows each line of s as one row of a plain list, building the adapter on ctx.
      v.setAdapter(new ArrayAdapter < String > (ctx,
                        android.R.layout.simple_list_item_1, S));
    }

/*--------------------------------------------------------------------------------------*/
    static boolean isFloat(String s) { return ((s.matches("-?[0-9]*,?[0-9]*.")) || (s.matches("-?[0-9]*\\.?[0-9]*.")));
    }
/*--------------------------------------------------------------------------------------*/
    static boolean isInteger(String s) { return s.matches("-?[0-9]*.");
    }

/*--------------------------------------------------------------------------------------*/
    static  String adaptNumber(String s)
        {if(s.equals("une") || s.equals("un") || s.equals("hein")) return "1";
         if(s.equals("de")  || s.equals("deux")) return "2";
         if(s.equals("trois"))                   return "3";
         if(s.equals("quatre"))                  return "4";
         if(s.equals("cinq")||s.equals("v"))     return "5";
         if(s.equals("six"))                     return "6";
         if(s.equals("sept") || s.equals("cette")) return "7";
         if(s.equals("huit"))                    return "8";
         if(s.equals("neuf"))                    return "9";
         // Any other word, digits included, is returned unchanged and left to the caller to test
         // or parse, so "deux" later parses as 2 while "12" stays "12".
         return s;
        }

/*--------------------------------------------------------------------------------------*/
static String trouveRuche(String s)  // dans la chaine sR, cherche s. Renvoie s si trouvé, vide sinon
    {String [] S= sR.split("\n");
     // Splits sR, filled by getRuches, into lines and compares ignoring case, returning the stored
     // spelling, so "r1" finds "R1".
     for(int i=0; i< S.length; i++)
         if(S[i].equalsIgnoreCase(s)) return S[i];
        return "";
    }

/*--------------------------------------------------------------------------------------*/
  static int valeur(String S)
    {String s, t; int n, i;
     // Reads the second word of S as an integer after adaptNumber; the appended space guarantees
     // the end-of-word search finds a space. For example "corps deux" gives "deux", then 2;
     // "corps" alone or a non-number gives -1.
     s = S + ' ';
     i = S.indexOf(' ');
     t = s.substring(i+1);  i = t.indexOf(' ');
     t = t.substring(0,i); t=t.trim();
     t = adaptNumber(t);
     try  {n=Integer.parseInt(t); return n; }
     catch (Exception e) {return -1; }
    }

/*--------------------------------------------------------------------------------------*/
  static int decodePlan(String s) // Format: N type   Place N en iPlan
    {int n,c;
     // Handles a phrase such as "cadre 3 miel": valeur gives the frame position, the words from
     // the third on, joined, are matched by prefix, and the chosen mark replaces that position in
     // plans[iPlan]. Returns 0 when stored, 1 for a position outside 1 to 12 or an unknown kind.
     String st;
     n = valeur(s);
     if(!((n > 0) && (n < 13))) return 1;
     st=mot(3,s," ",true);
     // Only the start of the joined words counts, so "couvain operculé" is read as "couv" and
     // gives 'c'; "vide" writes a space, clearing the position.
     if (st.indexOf("vide") ==0) c= ' ';
     else if (st.indexOf("part") ==0) c= '|';
     else if (st.indexOf("nour") ==0) c= ':';
     else if (st.indexOf("couv") ==0) c= 'c';
     else if (st.indexOf("nect") ==0) c= 'n';
     else if (st.indexOf("miel") ==0) c= 'm';
     else if (st.indexOf("poll") ==0) c= 'p';
     else if (st.indexOf("mixt") ==0) c= 'x';
     else if (st.indexOf("gauf") ==0) c= 'g';
     else if (st.indexOf("cons") ==0) c= 'b';
     else if (st.indexOf("oper") ==0) c= 'o';
     else return 1;
     // With iPlan 8 and "cadre 3 miel", the third character of plans[8] becomes 'm'.
     plans[iPlan] = changeCar(plans[iPlan],(char)c,n);
     return 0;
    }



   /*====================================================================================*/

static int coder(String s)
      {int n, m;
       // Interprets one phrase and returns a status: 0 when a code was appended or a layout
       // changed, 1 when nothing matched, 4 for undo, 5 for end of visit, 6 to 8 for the reserved
       // phrases, 9 after selecting a body or super. Rules are tried top to bottom and the first
       // match returns.
       String sn, st;
         // Reserved phrases are checked only while rCour is empty, and s must then be non-empty
         // since its first character is read: exactly "fin" gives 6, "effacer" with "visite du
         // rucher" gives 7, with "toutes les visites" 8; anything else goes on to normal parsing.
         if(rCour.equals("")) { char c = s.charAt(0);
                                switch (c) {
                                    case 'f':
                                        if (s.equals("fin"))                          return 6;
                                        break;
                                    case 'e': if (s.contains("effacer"))
                                                 {if (s.contains("visite du rucher"))      return 7;
                                                  if (s.contains("toutes les visites"))   return 8;
                                                 } break;
                                }
                              }
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -*/
                    sn=mot(1, s, " ", false); // premier mot de s
                    st=s.substring(sn.length()); // le reste de s
                              // A number word in first place becomes a digit here, so "deux cadres
                              // ..." is handled as numeric.
                              sn=adaptNumber(sn);
                              // Undo truncates sbOut to its length before the last command without
                              // moving oldLen, so a second undo in a row removes nothing more.
                              if(sn.contains("annul")) {sbOut.setLength(oldLen); return 4;}
                              // Saved before anything is appended, so after an unmatched phrase an
                              // undo removes nothing.
                              oldLen = sbOut.length();
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -*/
                    if(isFloat(sn)) // un nombre pour définir une valeur
                     {
                         // isFloat lets the last character be any character, so "12" or "2,5"
                         // passes. In this branch the number is copied as spoken after a code, so
                         // "2,5 kg" appends "h2,5".
                         if (st.contains("kg"))        {sbOut.append('h').append(sn);return 0;} // poids ruche

                         // Feeding is coded 'y', the amount, then z0 to z7 for the kind of feed;
                         // "2 sucre" appends "y2z7".
                         if (st.contains("léger"))     {sbOut.append('y').append(sn).append("z0");return 0;} // nourrissement
                         if (st.contains("cand"))      {sbOut.append('y').append(sn).append("z1");return 0;}
                         if (st.contains("fondant"))   {sbOut.append('y').append(sn).append("z2");return 0;}
                         if (st.contains("pollen"))    {sbOut.append('y').append(sn).append("z3");return 0;}
                         if (st.contains("levure"))    {sbOut.append('y').append(sn).append("z4");return 0;}
                         if (st.contains("soja"))      {sbOut.append('y').append(sn).append("z5");return 0;}
                         if (st.contains("lourd"))     {sbOut.append('y').append(sn).append("z6");return 0;}
                         if (st.contains("sucre"))     {sbOut.append('y').append(sn).append("z7");return 0;}

                         // Harvests append k, l, m or R for miel, pollen, propolis or gelée; a
                         // harvest phrase naming none of these returns 1 without trying later
                         // rules.
                         if (st.contains("récolt"))
                           {if (st.contains("miel"))     {sbOut.append('k').append(sn);return 0;}// poids récolté
                             if (st.contains("pollen"))   {sbOut.append('l').append(sn);return 0;}
                             if (st.contains("propolis")) {sbOut.append('m').append(sn);return 0;}
                             if (st.contains("gelée"))    {sbOut.append("R").append(sn);return 0;}
                             return 1;
                           }
                           else
                         if (st.contains("cadre"))
                           {if (st.contains("gauf"))     {sbOut.append('q').append(sn);return 0;} // cadres gaufrés
                             if (st.contains("amorce"))   {sbOut.append("Gq").append(sn);return 0;}
                             if (st.contains("jamb"))     {sbOut.append("Oq").append(sn);return 0;}
                             if (st.contains("construit")){sbOut.append('r').append(sn);return 0;}
                             if (st.contains("occupé"))   {sbOut.append('S').append(sn);return 0;}

                             // Brood frames seen, added or removed give s, t or u, honey frames v,
                             // w or x; a frame phrase matching nothing returns 1.
                             if (st.contains("couv"))
                               {if (st.contains("vu"))       {sbOut.append('s').append(sn);return 0;}
                                 if (st.contains("ajout"))    {sbOut.append('t').append(sn);return 0;}
                                 if (st.contains("enlev"))    {sbOut.append('u').append(sn);return 0;}
                               }
                               else
                             if (st.contains("miel"))
                               {if (st.contains("vu"))       {sbOut.append('v').append(sn);return 0;}
                                 if (st.contains("ajout"))    {sbOut.append('w').append(sn);return 0;}
                                 if (st.contains("enlev"))    {sbOut.append('x').append(sn);return 0;}
                               }
                             return 1;
                           }
                           else
                         if (st.contains("flash"))  {sbOut.append("C0I").append(sn);return 0;}
                         if (st.contains("lent"))   {sbOut.append("C1I").append(sn);return 0;}
                         if (st.contains("dégout")) {sbOut.append("C2I").append(sn);return 0;}
                         if (st.contains("sublima")){sbOut.append("C3I").append(sn);return 0;}
                         if (st.contains("thymol")) {sbOut.append("C5I").append(sn);return 0;}
                         if (st.contains("tétra"))  {sbOut.append("C6I").append(sn);return 0;}
                         if (st.contains("fuma"))   {sbOut.append("C7I").append(sn);return 0;}
                         if (st.contains("oxy"))    {sbOut.append("C8I").append(sn);return 0;}
                         if (st.contains("souf"))   {sbOut.append("C9I").append(sn);return 0;}
                         if (st.contains("sulfo"))  {sbOut.append("C10I").append(sn);return 0;}
                         if (st.contains("terra"))  {sbOut.append("C11I").append(sn);return 0;}
                         if (st.contains("huile"))  {sbOut.append("C12I").append(sn).append("A5");return 0;}
                         if (st.contains("goutte")) {sbOut.append("C13I").append(sn).append("A5");return 0;}
                         if (st.contains("noz")||st.contains("naus")) {sbOut.append("C14I").append(sn).append("A3");return 0;}
                         if (st.contains("proto"))  {sbOut.append("C15I").append(sn).append("z0");return 0;}

                         // Strips choose C4, C16 or C17 by "mi", "flu" or "glyc"; a strip phrase
                         // with none of them returns 1.
                         if (st.contains("lanière"))
                           {if (st.contains("mi"))       {sbOut.append("C4I").append(sn).append("A5");return 0;}
                             if (st.contains("flu"))      {sbOut.append("C16I").append(sn).append("A0");return 0;}
                             if (st.contains("glyc"))     {sbOut.append("C17I").append(sn).append("A5");return 0;}
                             return 1;
                           }
                           else
                         if (st.contains(" var")){if (st.contains("lange"))
                                                               {sbOut.append('D').append(sn);return 0;}
                                                 // st keeps the space after the number, so " var"
                                                 // matches a word starting with "var", as in "2
                                                 // varroa"; without "lange" it is coded as treatment
                                                 // C19.
                                                 sbOut.append("C19I").append(sn).append("A5"); return 0;}
                         if (st.contains("fumigation")) {sbOut.append("C20I").append(sn).append("A5");
                                                           return 0;}
                         // Bodies give j0 or j1 without the number, supers H0 or H1 plus the
                         // number, "grille" B1 or B2; when none of ajout, retir or enlev appears,
                         // the phrase ends with 1.
                         if (st.contains("corps")){
                                  if (st.contains("ajout"))       {sbOut.append("j0");return 0;}
                                  if ((st.contains("retir"))||((st.contains("enlev")))) {sbOut.append("j1");return 0;} }
                                  else
                         if (st.contains("hausse")){
                                  if (st.contains("ajout"))       {sbOut.append("H0").append(sn);return 0;}
                                  if ((st.contains("retir"))||((st.contains("enlev")))) {sbOut.append("H1").append(sn);return 0;} }
                                  else
                         if (st.contains("grille")){
                                  if (st.contains("ajout"))          {sbOut.append("B1");return 0;}
                                  if ((st.contains("retir"))||((st.contains("enlev")))) {sbOut.append("B2");return 0;} }
                                  else
                         if (st.contains("degr"))        {sbOut.append('b').append(sn); return 0; } //degré brix ruche
                        }
 /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -*/
               else{ // non-numérique
                    // Non-numeric phrases are keyed on the first word sn and refined by the rest
                    // st.
                    if (sn.contains("grille")&&st.contains("ignor"))  {sbOut.append("B0"); return 0;}

                    if (sn.contains("reine"))
                      {m=0;
                       // Queen observations combine as bit flags, so "reine vue marquée" gives 2|4
                       // = 6 and appends "c6"; with no flag the phrase goes on to the later
                       // checks.
                       if (st.contains("trouv")) m=m|1;
                       if (st.contains("vu"))    m=m|2;
                       if (st.contains("marqu")) m=m|4;
                       if (st.contains("numér"))  m=m|8;
                       if (st.contains("intro"))  m=m|0x10;
                       if (st.contains("enl"))    m=m|0x20;
                       if (st.contains("rempla")) m=m|0x40;
                       if (st.contains("clip"))   m=m|0x80;
                       if (st.contains("cag"))    m=m|0x100;
                       if (m!=0) {sbOut.append('c').append(m);return 0;}
                      }

                    if (sn.contains("onte")) {sbOut.append("a1"); return 0;}
                    if (sn.contains("cellule"))
                       {m=0;
                        // cass or récup sets 2, sauv adds 4, ess adds 8, and the code is 'a'
                        // followed by 1 shifted left by that sum; "cellule sauvage" gives "a16".
                        if((st.contains("cass")||st.contains("récup"))) m=2;
                        if(st.contains("sauv")) m|=4;
                        if(st.contains("ess")) m|=8;
                        if (m != 0) {sbOut.append("a").append(1<<m);return 0;}
                       }

                    if (sn.contains("aucun")&&st.contains("couv")) {sbOut.append("a64");return 0;}

                    // Population levels give e0 to e5; "pas ", "peu " and "trop " need a space
                    // after them to match.
                    if (sn.contains("population"))
                           {if (st.contains("pas ")) {sbOut.append("e0");return 0;}
                            if (st.contains("rare")) {sbOut.append("e1");return 0;}
                            if (st.contains("peu "))      {sbOut.append("e2");return 0;}
                            if (st.contains("normal"))    {sbOut.append("e3");return 0;}
                            if (st.contains("beaucoup"))  {sbOut.append("e4");return 0;}
                            if (st.contains("trop "))     {sbOut.append("e5");return 0;}
                        } else
                    if (sn.contains("abeille"))
                         {if (st.contains("très calme")) {sbOut.append("f0"); return 0;}
                          // "très calme" is tested first because it also contains "calme", so it
                          // gives f0 and not f1; "très agres" precedes "agres" for the same
                          // reason.
                          if (st.contains("calme"))      {sbOut.append("f1"); return 0;}
                          if (st.contains("excité"))     {sbOut.append("f2"); return 0;}
                          if (st.contains("très agres")) {sbOut.append("f4"); return 0;}
                          if (st.contains("agres"))      {sbOut.append("f3"); return 0;}
                          if (st.contains("pollen"))     {sbOut.append("f5"); return 0;}
                          if (st.contains("barbe"))      {sbOut.append("f6"); return 0;}
                          if (st.contains("morte"))
                                 {m=0;
                                  // Only the first of planche, fond, devant found counts, giving
                                  // g1, g2 or g4.
                                  if (st.contains("planche"))  m=1;
                                  else
                                  if (st.contains("fond"))  m=2;
                                  else
                                  if (st.contains("devant"))  m=4;
                                  if (m != 0) {sbOut.append('g').append(m);return 0;}
                                 }
                         } else
                    if (sn.contains("ruche"))
                          {if (st.contains("déplac"))   {sbOut.append("i1");return 0;}
                           // "déplac" is tested before "plac", which it contains, so a move gives
                           // i1 and a placement i0.
                           if (st.contains("plac")) {sbOut.append("i0");return 0;}
                           if (st.contains("tourn"))    {sbOut.append("i2");return 0;}
                           if (st.contains("enlev"))    {sbOut.append("i3");return 0;}
                           if (st.contains("camion"))   {sbOut.append("i4");return 0;}
                           if (st.contains("cave"))     {sbOut.append("i5");return 0;}
                           if (st.contains("déchar"))   {sbOut.append("i6");return 0;}
                           if (st.contains("sorti"))    {sbOut.append("i7");return 0;}
                           if (st.contains("quarantaine")) {sbOut.append("i8");return 0;}
                           if (st.contains("dispers"))  {sbOut.append("i9");return 0;}
                           if (st.contains("détruit"))  {sbOut.append("i10");return 0;}
                          }
                    else

                    if (sn.contains("tout"))
                             {if ((st.contains("hausse"))||(st.contains("os"))) {sbOut.append("H5");return 0;}
                              if (st.contains("grille")) {sbOut.append("B3");return 0;}
                             }
                    else
                    if (sn.contains("partition"))
                               {sn=adaptNumber(dernierMot(s)); // nombre après "Partition"
                                if(isInteger(sn))
                                      {if (st.contains("gauche")) {sbOut.append('p').append(sn);return 0;}
                                       if (st.contains("droite")){sbOut.append('o').append(sn);return 0;}
                                      }
                               } else
                    if(sn.indexOf("corps") == 0) {n=valeur(s);
                                                    // "corps 2" sets iPlan to 1; a missing or
                                                    // out-of-range number leaves iPlan unchanged but
                                                    // still returns 9.
                                                    if((n>0)&&(n<9)) {iPlan = n-1; }
                                                    return 9;
                                                 }
                    else
                    if(sn.indexOf("hausse") == 0) {n=valeur(s);
                                                    // Supers follow the bodies in plans, so "hausse 1"
                                                    // sets iPlan to 8.
                                                    if((n>0)&&(n<9)) iPlan = n+7;
                                                    return 9;
                                                 }
                    else
                    if((sn.indexOf("cadre") == 0) || (sn.indexOf("plan") == 0))
                       {return decodePlan(s);}
                    else
                    if (sn.contains("remarque"))  {sbOut.append('F').append(st).append('`'); return 0;}
                    else
                    if (sn.contains("annuler"))  return 4;
                    else
                    if (sn.contains("fin"))       { if (st.contains("visite"))
                                                       {sbOut.append(defPlans());sbOut.append('}');return 5;}
                                                }
                                            }
    // Every phrase not handled above ends here with 1, including a numeric phrase whose words
    // match no rule. Above, a "remarque" phrase appends F, the rest of the phrase and a backquote,
    // and "fin" with "visite" appends the layouts from defPlans and the '}' closing sbOut's record
    // before returning 5.
    return 1;
   }
}
