/*
 * Drives the lab's web interface through HtmlUnit. login opens a cookie-enabled WebClient, fills
 * in the login form and returns the client, which the swap-in and create operations then use for
 * their page requests. The swap-in methods load an experiment page and click the link whose child
 * text is "Swap Experiment In". createExperiment fills in and submits the experiment-creation
 * form. Each of these three operations logs in with a new client, so no session is shared between
 * calls.
 */
package org.galrilor.isislab

import com.gargoylesoftware.htmlunit.WebClient
import com.gargoylesoftware.htmlunit.html.HtmlAnchor
import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput
import com.gargoylesoftware.htmlunit.html.HtmlFileInput
import com.gargoylesoftware.htmlunit.html.HtmlForm
import com.gargoylesoftware.htmlunit.html.HtmlPage
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput
import com.gargoylesoftware.htmlunit.html.HtmlSelect
import com.gargoylesoftware.htmlunit.html.HtmlSubmitInput
import com.gargoylesoftware.htmlunit.html.HtmlTextInput

class ISISLabUtil{

	/**
	 *
	 * @param isislab	an object that contains the login details for the isislab website
	 * @return a valid client that has been logged in
	 */
	static def login(def isislab) {
		def user = isislab.user
		def pass = isislab.pass
		def url = isislab.url
		WebClient webClient = new WebClient()
		// Cookies let the session set by the login request carry over to later getPage calls on
		// this same client.
		webClient.getCookieManager().setCookiesEnabled(true)
		println("Logging in...")
		HtmlPage page = webClient.getPage("${url}/login.php3")
		HtmlForm loginform = getFormByAction(page, url, "login.php3")
		HtmlSubmitInput button = loginform.getInputByName("login")
		HtmlTextInput userField = loginform.getInputByName("uid")
		HtmlPasswordInput passField = loginform.getInputByName("password")
		userField.setValueAttribute("${user}")
		passField.setValueAttribute("${pass}")
		button.click()
		return webClient
	}

	/**
	 *
	 * @param isislab		an object that contains the login details for the isislab website
	 * @param experiment	an object that contains the details that identify the experiment
	 * @return true if the swap-in link was clicked, false if the experiment was not found
	 */
	static def swapinExperiment(def isislab, def experiment){
		WebClient webClient = login(isislab)
		println("Swapping in experiment...")

		def url = isislab.url
		HtmlPage epage = webClient.getPage("${url}/showexp.php3?pid=${experiment.project}&eid=${experiment.name}")

		HtmlAnchor anchor = getAnchorByText(epage, "Swap Experiment In")
		// A null anchor means no link on the page had that exact text, and this is reported as not
		// found.
		if (anchor == null) {
			println("Experiment not found")
			webClient.close()
			return false
		}
		anchor.click()
		webClient.close()
		return true
	}

	/**
	 *
	 * @param isislab		an object that contains the login details for the isislab website
	 * @param experiment	the address of the experiment page
	 * @return true if the swap-in link was clicked, false if the experiment was not found
	 */
	static def swapinExperimentByUrl(def isislab, def experiment){
		WebClient webClient = login(isislab)
		println("Swapping in experiment...")
		println experiment
		// The argument is a complete page address and is loaded as given, so isislab.url is used
		// here only by login.
		HtmlPage epage = webClient.getPage(experiment)

		HtmlAnchor anchor = getAnchorByText(epage, "Swap Experiment In")
		if (anchor == null) {
			println("Experiment not found")
			webClient.close()
			return false
		}
		anchor.click()
		webClient.close()
		return true
	}

	static def createExperiment(def isislab, def experiment) {
		WebClient webClient = login(isislab)
		
		def url = isislab.url

		
		println("Creating experiment...")
		HtmlPage epage = webClient.getPage("${url}/beginexp_html.php3")
		HtmlForm eform = getFormByAction(epage, url, "beginexp_html.php3")
		if (eform == null) {
			println("!!!Form Not Found")
			println(epage.asText())
			webClient.close()
			return false
		}
		
		HtmlSelect projectField = eform.getSelectByName("formfields[exp_pid]")
		// The option is looked up by its value attribute, so experiment.project must equal one of
		// the select's option values.
		projectField.setSelectedAttribute(projectField.getOptionByValue(experiment.project),true)
		// Without a group, the form's own group selection is left as it is.
		if (experiment.group !=null) {
			HtmlSelect groupField = eform.getSelectByName("formfields[exp_gid]")
			groupField.setSelectedAttribute(groupField.getOptionByValue(experiment.group),true)
		}
		HtmlTextInput nameField = eform.getInputByName("formfields[exp_id]")
                nameField.setValueAttribute(experiment.name)
                HtmlTextInput descField = eform.getInputByName("formfields[exp_description]")
                descField.setValueAttribute(experiment.description)
		HtmlFileInput nsfileField = eform.getInputByName("exp_nsfile")
                nsfileField.setValueAttribute(experiment.nsfile)

		// A null swapin leaves the checkbox in its page default; otherwise the boolean sets it
		// directly.
		if (experiment.swapin != null) {
			HtmlCheckBoxInput swapinField = eform.getInputByName("formfields[exp_autoswap]")
                	swapinField.setChecked(experiment.swapin)
		}
		// the second "beginexp" input submits the form
		eform.getInputsByName("beginexp").get(1).click()

		// The result page is not examined, so true means only that the submit button was clicked.
		println("Experiment created.")
		webClient.close()
		return true
	}

	// returns the last anchor on the page that has a child element whose text equals the given text
	static def getAnchorByText(def page, def text){
		def anch = null
		page.getAnchors().each(){ anchor ->
			anchor.getChildElements().each(){ child ->
				println(child.toString())
				// Matching uses the child's text with exact equality, without trimming or
				// ignoring case.
				if (text.equals(child.asText()) ){
					anch =  anchor
				}
			}
		}
		return anch
	}

	// returns the last form on the page whose action attribute points at the given action
	static def getFormByAction(def page, def url, action){
		def sform = null
		page.getForms().each(){ form ->
			def fact = "${form.getActionAttribute()}"
			if ( fact.trim().endsWith("${action}") || fact.equals("${url}/${action}") || fact.endsWith("/${action}")){
				sform = form
			}
                }
		return sform
	}

	/**
	 * Expects the site URL, user and password as its first three arguments. Of the experiment
	 * fields, swapinExperiment reads only project and name.
	 */
	public static void main(String... args) {
		def isislab = [url: args[0], 
                      	user: args[1],
                      	pass: args[2]]
		def exp = [ project: "qed",
			    name: "AutoGeneratedTest3",
			    description: "An experiement generated and posted by GalriLor",
			    nsfile: "c:/workspaces/gmt/galrilor/test/test.ns",
			    swapin: false]
		swapinExperiment(isislab,exp)
	}
	
	
}
